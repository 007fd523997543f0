/*
 * Runnable that reads the saved parameter list from preferences on the background executor and
 * hands it to the loader; with nothing saved it passes null, which changes nothing.
 */
package cn.ixlenia.module.flex;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.log.Logger;

/**
 * 本地参数加载 Task
 *
 */
class LocalParamTask implements Runnable {

    final FlexParamLoader loader;

    LocalParamTask(final FlexParamLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        String paramStr = NineGameClientApplication.getInstance().getPreferences()
                .getString("pref_flex_client_param", null);
        Logger.debug("initFromLocal preferences str:"
                + paramStr);
        loader.applyJsonParams(paramStr);
    }
}
