package com.dorriza.common;

/**
 * What DownloadUtils.download reports while it saves a file.
 */
public interface Progress {
    void progress(int total, int complete);

    void handleError(String message);

    void handleComplete();
}
