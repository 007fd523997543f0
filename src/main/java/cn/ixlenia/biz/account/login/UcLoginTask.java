/*
 * Run on its own thread by ucAutoLogin: performs the blocking password login with the prepared
 * parameters, then passes the result to processAutoLoginResult as type 6.
 */
package cn.ixlenia.biz.account.login;

import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.session.LoginInfo;

final class UcLoginTask  implements Runnable{

    final LoginInfo loginParams;

    UcLoginTask(LoginInfo loginParams) {

        this.loginParams = loginParams;
    }

    @Override
    public void run() {
        ApiResult result = LoginController.login(loginParams);

        LoginFacade.processAutoLoginResult(6, result);
    }
}
