/*
 * Uploads one stream to an FTP server in a single call. It connects with timeouts, logs in,
 * switches to binary passive transfer, walks or creates the target directories and then stores the
 * file. Every outcome maps to one of the three result codes, and the stream and the connection are
 * closed on every path.
 */
package obrivex.cn.basemodel.utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.time.Duration;

public class FTPUtils {
    public static final int CONST_UPLOAD_SUCCESS = 0;
    public static final int CONST_UPLOAD_FAILED = 1;
    public static final int CONST_UPLOAD_TIMEOUT = 2;

    /**
     * 上传文件到FTP的 remotePath 目录（不存在则创建），maxTime 为连接、等待应答和传输数据的超时（毫秒）
     */
    public static int uploadFileAddMaxTime(String host, int port, String username, String password, String remotePath,
                                           String fileName, InputStream input, int maxTime) {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(maxTime);
        // The default timeout bounds each wait for a control reply and the data timeout bounds the
        // transfer socket, so maxTime limits each phase separately rather than the whole upload.
        ftpClient.setDefaultTimeout(maxTime);
        ftpClient.setDataTimeout(Duration.ofMillis(maxTime));
        try {
            ftpClient.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(username, password)) {
                return CONST_UPLOAD_FAILED;
            }
            // Binary type keeps the bytes unchanged, where ASCII mode could rewrite line endings
            // in binary files.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            // Walks one level at a time. Empty segments from leading, trailing or doubled slashes
            // are skipped, so "/a/b" and "a/b/" both mean a, then b, under the login directory.
            for (String dir : remotePath.split("/")) {
                if (!dir.isEmpty() && !ftpClient.changeWorkingDirectory(dir)) {
                    ftpClient.makeDirectory(dir);
                    if (!ftpClient.changeWorkingDirectory(dir)) {
                        return CONST_UPLOAD_FAILED;
                    }
                }
            }
            return ftpClient.storeFile(fileName, input) ? CONST_UPLOAD_SUCCESS : CONST_UPLOAD_FAILED;
        } catch (SocketTimeoutException e) {
            return CONST_UPLOAD_TIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            return CONST_UPLOAD_FAILED;
        } finally {
            try {
                // The method owns the stream and closes it even when the connection or the login
                // fails.
                input.close();
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
