/*
 * Gives each install one device id. On first use it is read from preferences, or created and saved
 * there if absent, and then kept in one process-wide instance.
 */
package obrivex.cn.basemodel.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 设备ID：安装后首次生成（有ANDROID_ID时由它生成，否则随机），保存在配置中，以后不变
 */
public class DeviceIdFactory {
    private static final String PREFS_DEVICE_ID = "device_id";
    private static DeviceIdFactory instance;
    private final String uuid;

    private DeviceIdFactory(Context context) {
        String id = SPUtils.getString(context, PREFS_DEVICE_ID);
        if (TextUtils.isEmpty(id)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the same id
            // even after the preferences are cleared; only the random fallback differs each time.
            id = (TextUtils.isEmpty(androidId) ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))).toString();
            SPUtils.put(context, PREFS_DEVICE_ID, id);
        }
        uuid = id;
    }

    /**
     * Synchronized so that two threads can't each build and save a different id; only the
     * application context reaches the constructor.
     */
    public static synchronized DeviceIdFactory getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdFactory(context.getApplicationContext());
        }
        return instance;
    }

    public String getDeviceUuid() {
        return uuid;
    }
}
