package cn.ixlenia.module.flex;

/**
 * Flex 参数控制类
 * 
 */
public interface FlexParamControl {

    /**
     * 本地加载
     */
    void loadLocal();

    /**
     * 检查更新
     */
    void checkUpdate();
}
