/*
 * Creates one manager on the first init call, which starts a background load of the saved
 * parameters; every init call then asks the loader for a server check, which the loader skips if
 * one ran within a day.
 */
package cn.ixlenia.module.flex;

import android.content.Context;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * Flex参数管理器
 * 
 */
public class FlexParamManager {

    private static FlexParamManager instance;
    private FlexParamControl loader;

    /**
     * 构造函数
     * 
     * @param context Context
     */
    public FlexParamManager(Context context) {
        loader = new FlexParamLoader(context);
        loader.loadLocal();
    }

    /**
     * 初始化
     */
    public static void init() {
        if (instance == null) {
            instance = new FlexParamManager(NineGameClientApplication.getInstance());
        }
        instance.loader.checkUpdate();
    }

}
