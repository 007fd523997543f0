/*
 * Holder for one scheduled game notice, read and written through its public fields. toString
 * prints the ids, type, texts, due time, url and status. It leaves out validStart, validEnd,
 * showStart and showEnd, so a log line does not show the notice's window.
 */
package cn.ixlenia.model.pojo;

/**
 * A scheduled game notice (a row of net_game_notification). targetId is the scene id of a book
 * gift or the id of an open-test event; time is when the notice is due (column get_gift_time).
 * alarmType: 0 book gift, 1 open test, 2 scene, 3 apk, 4 open test one hour ahead.
 */
public class GameEvent {

    public int id;
    public int gameId;
    public long targetId;
    public int alarmType;
    public String title;
    public String body;
    public long time;
    public String url;
    public int status;
    public long validStart;
    public long validEnd;
    public String showStart;
    public String showEnd;

    @Override
    public String toString() {
        return "GameEvent[id=" + id + ", gameId=" + gameId + ", targetId=" + targetId
                + ", alarmType=" + alarmType + ", title=" + title + ", body=" + body + ", time="
                + time + ", url=" + url + ", status=" + status + "]";
    }
}
