/*
 * Callbacks that list items fire to control downloads; all but startDownload name the download by
 * id.
 */
package com.dormevex.common;

/**
 * Download actions on list items.
 */
public interface ActionListener {
    void onPauseDownload(int id);

    void onResumeDownload(int id);

    void onRemoveDownload(int id);

    void onRetryDownload(int id);

    void startDownload(Item item);
}
