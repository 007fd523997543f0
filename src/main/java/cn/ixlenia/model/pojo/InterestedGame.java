/*
 * Holds one followed game: its package, texts, icon url and local icon path. The constructor
 * stores each argument in the field of the same name. toString prints everything except the icon
 * fields.
 */
package cn.ixlenia.model.pojo;

/**
 * A game the user follows (a row of interested_game).
 */
public class InterestedGame {

    public int id;
    public int gameId;
    public String packageName;
    public String title;
    public String summary;
    public String iconUrl;
    public String iconDestPath;

    public InterestedGame(int id, int gameId, String packageName, String title, String summary,
            String iconUrl, String iconDestPath) {
        this.id = id;
        this.gameId = gameId;
        this.packageName = packageName;
        this.title = title;
        this.summary = summary;
        this.iconUrl = iconUrl;
        this.iconDestPath = iconDestPath;
    }

    @Override
    public String toString() {
        return "InterestedGame[id=" + id + ", gameId=" + gameId + ", packageName=" + packageName
                + ", title=" + title + ", summary=" + summary + "]";
    }
}
