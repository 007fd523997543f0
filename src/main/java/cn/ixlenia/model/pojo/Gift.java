/*
 * Holds one picked-up gift: its code text, pickup, transfer and multi flags, display texts, icon
 * url and local icon path, expired flag and validity window. The constructor copies each argument
 * into the field of the same name.
 */
package cn.ixlenia.model.pojo;

/**
 * A gift the user has picked up (a row of my_gifts). giftCode holds the code as JSON object text.
 */
public class Gift {

    public int id;
    public long giftId;
    public int gameId;
    public String packageName;
    public String giftCode;
    public int pickupType;
    public int isTransfer;
    /** 1 when the gift holds several code pairs. */
    public int isMulti;
    public String title;
    public String summary;
    public String iconUrl;
    public String iconDestPath;
    public int expired;
    public long validTimeBegin;
    public long validTimeEnd;

    /**
     * Arguments are positional, and many share a type. Six are ints (id, gameId, pickupType,
     * isTransfer, isMulti, expired) and three are longs (giftId, validTimeBegin, validTimeEnd).
     * Two swapped arguments of the same type still compile and are stored in each other's fields.
     */
    public Gift(int id, long giftId, int gameId, String packageName, String giftCode,
            int pickupType, int isTransfer, int isMulti, String title, String summary,
            String iconUrl, String iconDestPath, int expired, long validTimeBegin,
            long validTimeEnd) {
        this.id = id;
        this.giftId = giftId;
        this.gameId = gameId;
        this.packageName = packageName;
        this.giftCode = giftCode;
        this.pickupType = pickupType;
        this.isTransfer = isTransfer;
        this.isMulti = isMulti;
        this.title = title;
        this.summary = summary;
        this.iconUrl = iconUrl;
        this.iconDestPath = iconDestPath;
        this.expired = expired;
        this.validTimeBegin = validTimeBegin;
        this.validTimeEnd = validTimeEnd;
    }

    @Override
    public String toString() {
        // giftCode, isTransfer, isMulti, summary and the icon fields are left out, so the gift
        // code itself never appears in this text.
        return "Gift[id=" + id + ", giftId=" + giftId + ", gameId=" + gameId + ", packageName="
                + packageName + ", pickupType=" + pickupType + ", title=" + title + ", expired="
                + expired + ", valid=" + validTimeBegin + "-" + validTimeEnd + "]";
    }
}
