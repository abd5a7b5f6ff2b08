/*
 * Runs a photo flow through activity results. takePhoto or selectPhoto starts the camera or the
 * gallery, and the host activity forwards each onActivityResult to attachToActivityForResult. An
 * optional square crop runs next, and the listener finally receives the file and its FileProvider
 * URI. The instance keeps the current input and output files between these calls, so the same
 * instance must receive the results.
 */
package obrivex.cn.basemodel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照或从相册选图（可裁剪），结果由 attachToActivityForResult 交给 PhotoSelectListener
 */
public class LQRPhotoSelectUtils {
    public static final int REQ_TAKE_PHOTO = 10001;
    public static final int REQ_SELECT_PHOTO = 10002;
    public static final int REQ_ZOOM_PHOTO = 10003;

    private final Activity mActivity;
    private final PhotoSelectListener mListener;
    private final boolean mShouldCrop;
    /**
     * The source picture, either the camera's target file or the gallery copy; cropping reads from
     * it.
     */
    private File mInputFile;
    /**
     * The crop target, set only when a crop starts and read when the crop result arrives.
     */
    private File mOutputFile;

    public LQRPhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean shouldCrop) {
        mActivity = activity;
        mListener = listener;
        mShouldCrop = shouldCrop;
    }

    public void takePhoto() {
        mInputFile = newPhotoFile("photo_");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this content URI, so its result carries no image
        // data; the grant flags let the camera app use the URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(mInputFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
    }

    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled step ends the flow without calling the listener.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                cropOrFinish();
                break;
            case REQ_SELECT_PHOTO:
                mInputFile = newPhotoFile("photo_");
                // Copies the picked image into a file of its own, so cropping and the listener
                // always work on a local file with a FileProvider URI. A null result or an
                // unreadable stream is caught below and also ends the flow silently.
                try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(mInputFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                cropOrFinish();
                break;
            case REQ_ZOOM_PHOTO:
                mListener.onFinish(mOutputFile, getUri(mOutputFile));
                break;
        }
    }

    private void cropOrFinish() {
        if (!mShouldCrop) {
            mListener.onFinish(mInputFile, getUri(mInputFile));
            return;
        }
        mOutputFile = newPhotoFile("crop_");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(getUri(mInputFile), "image/*");
        // Asks for a 1:1 crop, written to the output file's URI.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(mOutputFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_ZOOM_PHOTO);
    }

    private File newPhotoFile(String prefix) {
        // Timestamped names keep successive photos from overwriting each other, and the directory
        // is created before anything writes there.
        File file = new File(Environment.getExternalStorageDirectory(), "photo/" + prefix + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        return file;
    }

    private Uri getUri(File file) {
        // The authority is the package name plus ".provider", which must match a FileProvider the
        // app declares.
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", file);
    }

    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }
}
