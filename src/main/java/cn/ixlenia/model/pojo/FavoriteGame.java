/*
 * Holds one favourite game: its version, download url, icon url and local icon path, file size,
 * status and category. The constructor copies every argument into the public field of the same
 * name, in parameter order, without checks.
 */
package cn.ixlenia.model.pojo;

/**
 * A game in the user's favourites (a row of favorite_game).
 */
public class FavoriteGame {

    public int gameId;
    public String gameName;
    public String versionName;
    public int versionCode;
    public String page;
    public String downloadUrl;
    public String iconUrl;
    public String iconPath;
    public long fileSize;
    public int status;
    public String category;

    public FavoriteGame(int gameId, String gameName, String versionName, int versionCode,
            String page, String downloadUrl, String iconUrl, String iconPath, long fileSize,
            int status, String category) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.page = page;
        this.downloadUrl = downloadUrl;
        this.iconUrl = iconUrl;
        this.iconPath = iconPath;
        this.fileSize = fileSize;
        this.status = status;
        this.category = category;
    }
}
