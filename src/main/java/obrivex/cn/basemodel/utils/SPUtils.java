/*
 * Reads and writes values in the private SharedPreferences file named "config", fetching it from
 * the given Context on every call. Missing keys read as "", 0 or false.
 */
package obrivex.cn.basemodel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    public static String getString(Context context, String path) {
        SharedPreferences config = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        return config.getString(path, "");
    }

    public static int getInt(Context context, String path) {
        SharedPreferences config = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        return config.getInt(path, 0);
    }

    public static boolean getBoolean(Context context, String path) {
        SharedPreferences config = context.getSharedPreferences("config",Context.MODE_PRIVATE);
        return config.getBoolean(path, false);
    }

    public static void put(Context context, String key,Object object) {
        SharedPreferences.Editor config=context.getSharedPreferences("config",Context.MODE_PRIVATE).edit();
        // Only String, Integer and Boolean values are written. Any other type, or null, is
        // skipped, but commit() still runs and writes synchronously.
        if(object instanceof String)
        {
            config.putString(key,(String)object);
        }else if(object instanceof Integer)
        {
            config.putInt(key,(Integer) object);
        }else if(object instanceof Boolean)
        {
            config.putBoolean(key,(Boolean) object);
        }
        config.commit();
    }
}
