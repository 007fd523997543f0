/*
 * Runs account operations off the main thread and reports them through AccountCallback. Each
 * public method wraps its work in a Job for execute, which fires the start hooks on the main
 * thread, runs the job on a new thread and delivers a non-null ApiResult on that thread. It then
 * fires the end hooks on the main thread. Every call starts its own thread with no queue, so calls
 * made at the same time run in parallel.
 */
package cn.ixlenia.biz.account.common;

import android.content.Context;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.a.controller.RegisterController;
import cn.ixlenia.biz.account.a.sdk.AppState;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;

/**
 * 界面进入帐号后台的入口：在主线程调用回调的开始钩子，在后台线程执行请求并回调结果
 * (onResult/onCallback(ApiResult, 请求))，最后在主线程调用结束钩子。
 */
public class LoginManager {

    public LoginManager(Context context) {
        // The shared context is set only once, so later instances never replace it. The
        // application context is preferred, and the given context is used only when that is null.
        if (AccountState.appContext == null && context != null) {
            AccountState.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** 打开登录界面（按上次登录方式选择） */
    public void showLogin() {
        LoginFacade.manualLogin(false);
    }

    /**
     * Runs on the background thread. It may return null or throw a RuntimeException, and execute
     * turns both into an error result.
     */
    interface Job {
        ApiResult run();
    }

    private static void runOnUi(Runnable runnable) {
        // On the main thread the runnable runs inline, before execute continues; from any other
        // thread it is posted through AccountState.mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AccountState.mainHandler.post(runnable);
        }
    }

    static void execute(final Job job, final Object request, final AccountCallback callback) {
        // The start hooks are sure to run before the worker starts only when execute is called on
        // the main thread. From another thread they are posted and may run after the result
        // arrives. callback must be non-null.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                callback.showProgress();
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult result;
                try {
                    result = job.run();
                } catch (RuntimeException e) {
                    // A job that throws new IllegalStateException("x") yields code 0 with message
                    // "x"; an exception with no message gets the generic failure text.
                    result = ApiResult.error(e.getMessage() != null ? e.getMessage() : "操作失败");
                }
                if (result == null) {
                    result = ApiResult.error("操作失败");
                }
                try {
                    // Both result hooks run on this worker thread, in this order, with the same
                    // result and request objects.
                    callback.onResult(result, request);
                    callback.onCallback(result, request);
                } finally {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            callback.hideProgress();
                            callback.onEnd();
                            callback.onFinish();
                        }
                    });
                }
            }
        }, "AccountRequest").start();
    }

    public static void login(final LoginInfo loginInfo, AccountCallback callback) {
        // The LoginInfo itself is the request, so the result hooks receive it as their second
        // argument.
        execute(new Job() {
            @Override
            public ApiResult run() {
                return LoginController.login(loginInfo);
            }
        }, loginInfo, callback);
    }

    public static void submit(LoginInfo loginInfo, AccountCallback callback) {
        login(loginInfo, callback);
    }

    /** 注册；注册回调的第二个参数按 LoginInfo 取，这里没有登录请求，传 null */
    public static void submit(final LoginRequest loginRequest, AccountCallback callback) {
        execute(new Job() {
            @Override
            public ApiResult run() {
                return RegisterController.register(1, loginRequest);
            }
        }, null, callback);
    }

    public static void sendSmsCode(final String phone, final String captcha, AccountCallback callback) {
        // The phone number is the request object handed back to the result hooks.
        execute(new Job() {
            @Override
            public ApiResult run() {
                return LoginController.sendSmsCode(phone, captcha);
            }
        }, phone, callback);
    }

    public static void submitSmsCode(String phone, String captcha, AccountCallback callback) {
        sendSmsCode(phone, captcha, callback);
    }

    public static void sendCode(String phone, String captcha, AccountCallback callback) {
        sendSmsCode(phone, captcha, callback);
    }

    /** 修改当前帐号的密码 */
    public static void changePassword(final String oldPassword, final String newPassword, AccountCallback callback) {
        execute(new Job() {
            @Override
            public ApiResult run() {
                return LoginController.changePassword(1, oldPassword, newPassword);
            }
        }, null, callback);
    }

    /** 修改昵称；code 11 表示会话失效 */
    public static void updateNickname(final String nickname, AccountCallback callback) {
        execute(new Job() {
            @Override
            public ApiResult run() {
                JSONObject request = new JSONObject();
                try {
                    // The sid is read from AccountState when the job runs on the worker thread,
                    // not when updateNickname is called.
                    request.put("sid", AccountState.sid);
                    request.put("nickName", nickname);
                } catch (JSONException e) {
                    return ApiResult.error(e.getMessage());
                }
                ApiResult result = ApiClient.call("account.updateNickname", request, AppState.appId);
                // The cached nickname changes only on success, so a failed or expired-session call
                // leaves the old value in place.
                if (result.isSuccess()) {
                    AccountState.h5Nickname = nickname;
                }
                return result;
            }
        }, nickname, callback);
    }
}
