/*
 * Immutable outcome of one service call: a code, a message and optional JSON data. The factories
 * differ only in code and data. success carries an empty data object, while error, failure and
 * create leave data null, so callers of getData must handle null.
 */
package cn.ixlenia.biz.account.core.net;

import org.json.JSONObject;

/**
 * 帐号服务端接口的结果：code 1 为成功，data 为返回的 JSON 对象。
 */
public class ApiResult {

    public static final int CODE_SUCCESS = 1;
    /** 通用失败 */
    public static final int CODE_ERROR = 0;
    /** 会话(sid)失效 */
    public static final int CODE_SID_INVALID = 11;

    private final int code;
    private final String message;
    private final JSONObject data;

    public ApiResult(int code, String message, JSONObject data) {
        this.code = code;
        // message is never null; a null argument becomes an empty string.
        this.message = message != null ? message : "";
        this.data = data;
    }

    public static ApiResult success(String message) {
        return new ApiResult(CODE_SUCCESS, message, new JSONObject());
    }

    public static ApiResult error(String message) {
        return new ApiResult(CODE_ERROR, message, null);
    }

    public static ApiResult failure(int code, String message) {
        return new ApiResult(code, message, null);
    }

    public static ApiResult create(int code, String message) {
        return failure(code, message);
    }

    /**
     * Only code 1 counts as success, so the -3, 10 and 99 codes produced by ApiClient are all
     * failures.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isSidInvalid() {
        return code == CODE_SID_INVALID;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", message=" + message + "}";
    }
}
