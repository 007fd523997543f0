/*
 * Immutable event value built by the bus for each dispatch; type picks the listeners and data is
 * whatever the sender passed, so receivers must cast it.
 */
package cn.ixlenia.module.event;

public class DownloadEventMessage {
    public final EventType type;
    public final Object data;
    /** The sender, e.g. the web view whose page posted a WEBVIEW_EVENT_*; null when not given. */
    public final Object source;

    public DownloadEventMessage(EventType type, Object data) {
        this(type, data, null);
    }

    public DownloadEventMessage(EventType type, Object data, Object source) {
        this.type = type;
        this.data = data;
        this.source = source;
    }
}
