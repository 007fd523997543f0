package cn.ixlenia.net.api;

import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.net.request.AppGameCheck;
import cn.ixlenia.net.request.GameIdForPkgRequest;
import cn.ixlenia.net.request.NotificationListRequest;
import cn.ixlenia.net.request.ReportRequest;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.net.request.UpgradeTemplatesRequest;
import cn.ixlenia.net.request.UpgradeRequest;

/**
 * Factories of the app's server requests. Each sets the type id that RequestManager maps to an
 * operation class in net/request and the parameters that operation reads.
 */
public final class ApiUrls {

    public static final int TYPE_GAME_INFOS = 1001;
    public static final int TYPE_GIFT_LIST = 1101;
    public static final int TYPE_UPDATABLE_APPS = 1201;
    public static final int TYPE_APP_GAME_CHECK = 1301;
    public static final int TYPE_GAME_ID_FOR_PKG = 1401;
    public static final int TYPE_UPGRADE = 1501;
    public static final int TYPE_NOTIFICATION_LIST = 1601;
    public static final int TYPE_CLIENT_PARAM = 3401;
    public static final int TYPE_NET_GAME_INFO = 3501;
    public static final int TYPE_SCENE_TIME = 3601;
    public static final int TYPE_SCENE_MESSAGE = 3701;
    public static final int TYPE_DAILY_RECOMMEND = 4301;
    public static final int TYPE_FOCUS_IMAGE = 4401;
    public static final int TYPE_HEADLINES = 4501;
    public static final int TYPE_HOT_GAME = 4601;
    public static final int TYPE_NET_GAME_RANK = 4701;
    public static final int TYPE_NEW_GAME_EXPECT = 4801;
    public static final int TYPE_NEW_GAME_RECOMMEND = 4901;
    public static final int TYPE_OPEN_TEST = 5001;
    public static final int TYPE_GIFT_INCR_COUNT = 5101;
    public static final int TYPE_INDEX = 5201;
    public static final int TYPE_RECOMMEND = 5301;
    public static final int TYPE_UPGRADE_TEMPLATES = 5401;
    public static final int TYPE_REPORT = 5501;

    /** Game columns (op.collection.column.getGameList) behind the home page's column panels. */
    public static final int COLUMN_NEW_GAME_EXPECT = 1;
    public static final int COLUMN_NEW_GAME_RECOMMEND = 2;
    public static final int COLUMN_OPEN_TEST = 3;
    public static final int COLUMN_GIFT_GAMES = 4;
    public static final int COLUMN_RECOMMEND = 5;

    private ApiUrls() {
    }

    public static Request headLines() {
        return new Request(TYPE_HEADLINES);
    }

    public static Request focusImage() {
        return new Request(TYPE_FOCUS_IMAGE);
    }

    public static Request hotGame() {
        return new Request(TYPE_HOT_GAME);
    }

    public static Request dailyRecommend() {
        return new Request(TYPE_DAILY_RECOMMEND);
    }

    public static Request netGameRank() {
        return new Request(TYPE_NET_GAME_RANK);
    }

    public static Request newGameExpect() {
        return column(TYPE_NEW_GAME_EXPECT, COLUMN_NEW_GAME_EXPECT, 5);
    }

    public static Request newGameRecommend() {
        return column(TYPE_NEW_GAME_RECOMMEND, COLUMN_NEW_GAME_RECOMMEND, 5);
    }

    public static Request openTest() {
        return column(TYPE_OPEN_TEST, COLUMN_OPEN_TEST, 5);
    }

    /** The first-run recommendations: games with their packages ("game" and "gpkg"). */
    public static Request recommendGames() {
        return column(TYPE_RECOMMEND, COLUMN_RECOMMEND, 20);
    }

    /** Asks whether newer html templates than version tv are out. */
    public static Request upgradeTemplates(String tv) {
        return new Request(TYPE_UPGRADE_TEMPLATES).put(UpgradeTemplatesRequest.tvKey, tv);
    }

    private static Request column(int type, int columnId, int size) {
        return new Request(type).put("columnId", columnId).put("extReview", 0).put("page", 1).put("size", size);
    }

    /** A user's report (the feedback page): the message, a contact (an e-mail when it has an @, else a phone). */
    public static Request report(String content, String contact, String model, int uid) {
        return new Request(TYPE_REPORT).put(ReportRequest.contentKey, content)
                .put(contact.indexOf('@') >= 0 ? ReportRequest.emailKey : ReportRequest.telKey, contact)
                .put(ReportRequest.modelKey, model).put(ReportRequest.uidKey, uid);
    }

    public static Request giftIncrCount(String lastTime) {
        return new Request(TYPE_GIFT_INCR_COUNT).put("lastTime", lastTime);
    }

    public static Request buildUpgradeCheckRequest(String sdkVersion, String versionCode) {
        return new Request(TYPE_UPGRADE).put(UpgradeRequest.apiVersionKey, sdkVersion)
                .put(UpgradeRequest.versionCodeKey, versionCode);
    }

    public static Request createNotificationListRequest(String body) {
        return new Request(TYPE_NOTIFICATION_LIST).put(NotificationListRequest.bodyKey, body);
    }

    public static Request createAppGameCheckRequest(String pkgNames) {
        return new Request(TYPE_APP_GAME_CHECK).put(AppGameCheck.pkgNamesRequestKey, pkgNames);
    }

    public static Request buildInterestedGameRequest(String gameList, int userLogin, long lastTime, String imei,
                                                     String model, int versionCode, NetworkInfo network) {
        return new Request(TYPE_NET_GAME_INFO).put("gameList", gameList).put("hasIMEI", userLogin)
                .put("lastTime", lastTime).put("imei", imei).put("model", model)
                .put("network", network == null ? null : network.getName()).put("systemversion", versionCode);
    }

    public static Request createGameIdForPkgRequest(String gameList, int updateType) {
        return new Request(TYPE_GAME_ID_FOR_PKG).put(GameIdForPkgRequest.gameListKey, gameList)
                .put(GameIdForPkgRequest.updateTypeKey, updateType);
    }

    public static Request getSceneTimeRequest(String sceneIds, String imei, int versionCode) {
        return new Request(TYPE_SCENE_TIME).put("list", sceneIds).put("imei", imei).put("systemversion", versionCode);
    }

    public static Request getSceneMessageRequest(String sceneIds, String imei, int versionCode) {
        return new Request(TYPE_SCENE_MESSAGE).put("list", sceneIds).put("imei", imei)
                .put("systemversion", versionCode);
    }

    public static Request createGameInfoRequest(String gameIds) {
        return new Request(TYPE_GAME_INFOS).put("gameIds", gameIds);
    }

    public static Request createGiftListRequest(String gameIds, long lastTime) {
        return new Request(TYPE_GIFT_LIST).put("gameIds", gameIds).put("lastTime", lastTime);
    }

    public static Request createUpgradeCheckRequest(String gameUpdateInfos) {
        return new Request(TYPE_UPDATABLE_APPS).put("gameUpdateInfos", gameUpdateInfos);
    }

    public static Request getClientParamRequest(String serverTime, String deviceId) {
        return new Request(TYPE_CLIENT_PARAM).put("lastTime", serverTime).put("imei", deviceId);
    }

    // ---- the home data loaded at start (GenericRequest: full url, data and page as JSON) ----

    public static Request indexBanners() {
        return index("/api/op.ad.adm.getTextPicList", "{\"type\":100}", 5);
    }

    public static Request indexRecommends() {
        return index("/api/op.ad.adm.getGameList", "{\"type\":100,\"hasAdm\":true}", 4);
    }

    public static Request indexHotGames() {
        return index("/api/op.ad.adm.getGameList", "{\"type\":101,\"hasAdm\":true}", 4);
    }

    public static Request indexNewGames() {
        return index("/api/op.collection.column.getGameList", "{\"columnId\":" + COLUMN_NEW_GAME_RECOMMEND + "}", 5);
    }

    public static Request indexGifts() {
        return index("/api/op.collection.column.getGameList", "{\"columnId\":" + COLUMN_GIFT_GAMES + "}", 5);
    }

    public static Request indexActivities() {
        return index("/api/op.ad.adm.getTextPicList", "{\"type\":103}", 5);
    }

    public static Request indexRankings() {
        return index("/api/op.ad.adm.getGameList", "{\"type\":104,\"hasAdm\":true}", 6);
    }

    public static Request indexTopics() {
        return index("/api/op.ad.adm.getTextPicList", "{\"type\":101}", 5);
    }

    private static Request index(String path, String data, int size) {
        return new Request(TYPE_INDEX).put("url", RequestHelper.buildUrl(path)).put("data", data)
                .put("page", RequestHelper.buildPageParams(1, size, "").toString());
    }
}
