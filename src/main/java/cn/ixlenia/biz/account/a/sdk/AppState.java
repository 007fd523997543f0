package cn.ixlenia.biz.account.a.sdk;

/**
 * sdk的app状态
 *
 */
public class AppState {
	//开发者appId
	public static String appId = "";

}
