/*
 * Failure listener for UC auto-login; ignores its arguments and reopens the UC login page.
 */
package cn.ixlenia.biz.account.login;

import cn.ixlenia.biz.account.session.ResultListener;

final class UcLoginCallback implements ResultListener {
    @Override
    public void onResult(Integer code, Object result) {

        LoginFacade.switchToManualLogin(6);
    }
}
