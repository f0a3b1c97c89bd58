package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * Progress of an export of calculation data, kept in the app cache by download task id: rows in
 * total, rows done, percent done and, once finished, the url of the file.
 */
public class CalTableExportProgressInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms readable across compatible field changes.
     */
    private static final long serialVersionUID = 4283745108720716532L;

    private int total;
    /**
     * Never above total when set through TaskUtil.addTaskInfoToCache.
     */
    private int complete;
    private double progress;
    /**
     * Null until the file is finished.
     */
    private String url;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
