package com.jxywl.sdk.bean;

/**
 * Progress of one download, as kept in the download database.
 */
public class ProgressBean {
    public String url;
    public String fileName;
    public String path;
    public long progress;
    public long size;
    /**
     * True for the first progress read back from the database, which already holds earlier bytes.
     */
    public boolean isFirstLocal;

    public String getPath() {
        return path;
    }

    public long getProgress() {
        return progress;
    }

    public long getSize() {
        return size;
    }
}
