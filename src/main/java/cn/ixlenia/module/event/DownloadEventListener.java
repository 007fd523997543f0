/*
 * Single callback the bus calls for each message of a registered type.
 */
package cn.ixlenia.module.event;

public interface DownloadEventListener {
    void onEvent(DownloadEventMessage msg);
}
