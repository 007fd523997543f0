/*
 * Callback contract that carries an integer event id and an untyped payload back to a caller.
 */
package cn.ixlenia.biz.account.session;

/**
 * 结果回调接口
 *
 */
public interface ResultListener {

    void onResult(Integer eventId, Object data);

}
