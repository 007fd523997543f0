/*
 * Holds one pushed notice: its display time, target, state and validity window. The constructor
 * copies every argument into the field of the same name.
 */
package cn.ixlenia.model.pojo;

/**
 * A pushed notice from the server (a row of push_message). state 0 = not shown yet, 1 = shown,
 * 2 = expired.
 */
public class PushMessage {

    public int msgId;
    public int typeId;
    public String title;
    public String summary;
    public long displayTime;
    public String targetLocation;
    public int state;
    public long validStartTime;
    public long validEndTime;
    /**
     * The show times are text while the valid times are longs. The two pairs are stored
     * separately, and nothing here keeps them consistent with each other.
     */
    public String showStartTime;
    public String showEndTime;

    public PushMessage(int msgId, int typeId, String title, String summary, long displayTime,
            String targetLocation, int state, long validStartTime, long validEndTime,
            String showStartTime, String showEndTime) {
        this.msgId = msgId;
        this.typeId = typeId;
        this.title = title;
        this.summary = summary;
        this.displayTime = displayTime;
        this.targetLocation = targetLocation;
        this.state = state;
        this.validStartTime = validStartTime;
        this.validEndTime = validEndTime;
        this.showStartTime = showStartTime;
        this.showEndTime = showEndTime;
    }

    @Override
    public String toString() {
        // Only msgId, typeId, title, displayTime and state are logged. The summary, target and
        // time windows are left out.
        return "PushMessage[msgId=" + msgId + ", typeId=" + typeId + ", title=" + title
                + ", displayTime=" + displayTime + ", state=" + state + "]";
    }
}
