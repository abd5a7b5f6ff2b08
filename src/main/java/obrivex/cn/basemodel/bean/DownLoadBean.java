/*
 * Plain holder that is serialized to JSON, so its field names are the keys the page reads, and
 * renaming a field changes that output.
 */
package obrivex.cn.basemodel.bean;

/**
 * 下载状态，downloadGetPercent 返回的 JSON 字段
 */
public class DownLoadBean {
    public String fid;
    public int down_status;
    public String percent;

    public DownLoadBean(String fid, int down_status, String percent) {
        this.fid = fid;
        this.down_status = down_status;
        this.percent = percent;
    }
}
