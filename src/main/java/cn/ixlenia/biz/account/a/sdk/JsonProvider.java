package cn.ixlenia.biz.account.a.sdk;

import org.json.JSONObject;

/**
 * Java对象接口，规范了Java对象转换成JSON对象
 *
 */
public interface JsonProvider {

    /**
     * Java对象转换成JSON对象
     * @return JSON对象
     */
    JSONObject toJson();
}
