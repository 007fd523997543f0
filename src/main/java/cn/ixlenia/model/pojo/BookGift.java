/*
 * Plain holder for one booked gift scene, read and written through its public fields. toString
 * prints the ids, title, start time and status for logs; packageName, summary, expired and iconUrl
 * are left out.
 */
package cn.ixlenia.model.pojo;

/**
 * A booked gift scene (a row of book_gift). startTime is stored 30 minutes before the real start
 * of the scene; status 0 means the time is final and needs no re-check.
 */
public class BookGift {

    public int id;
    public long sceneId;
    public int gameId;
    public long giftId;
    public String packageName;
    public String title;
    public String summary;
    public int expired;
    public String iconUrl;
    public long startTime;
    public int status;

    @Override
    public String toString() {
        return "BookGift[id=" + id + ", sceneId=" + sceneId + ", gameId=" + gameId + ", giftId="
                + giftId + ", title=" + title + ", startTime=" + startTime + ", status=" + status + "]";
    }
}
