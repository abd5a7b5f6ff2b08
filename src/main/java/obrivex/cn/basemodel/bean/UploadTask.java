/*
 * Mutable description of one FTP upload job: the server and its credentials, the remote directory,
 * the local files, a timeout, progress counters and the callback told of the outcome. The port
 * defaults to 21, the standard FTP control port.
 */
package obrivex.cn.basemodel.bean;

/**
 * FTP上传任务，filePath 可用 ";" 连接多个本地文件
 */
public class UploadTask {
    public String url;
    public int port = 21;
    public String username;
    public String password;
    public String path;
    public String filePath;
    //毫秒
    public int timeout;
    public int state;
    public int errorCount;
    public CommonCallback mCommonCallback;

    public interface CommonCallback {
        void onSuccess();

        //文件不存在时为null，否则为失败的状态
        void onFailed(String msg);
    }
}
