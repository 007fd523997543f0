/*
 * Lets one listener follow a request's lifecycle from LoginManager, and every hook defaults to
 * doing nothing. onResult and onCallback run on the request's background thread, so any UI work in
 * them must be moved to the main thread.
 */
package cn.ixlenia.biz.account.common;

/**
 * 帐号操作回调。LoginManager 先调用开始钩子（showProgress/onStart），在后台线程得到结果后调用
 * onResult/onCallback(结果, 请求)，最后在主线程调用结束钩子（hideProgress/onEnd/onFinish）。
 * 实现类只需覆盖自己用到的那几个。
 */
public interface AccountCallback {

    default void onResult(Object result, Object request) {
    }

    default void onCallback(Object result, Object request) {
    }

    default void showProgress() {
    }

    default void onStart() {
    }

    default void hideProgress() {
    }

    default void onEnd() {
    }

    default void onFinish() {
    }

    /** 初始化：关闭加载提示 */
    default void hideLoading() {
    }

    /** 初始化：帐号模块已就绪 */
    default void onReady() {
    }
}
