/*
 * Turns the recommend response stored under "list" in the Bundle into a filtered array saved in
 * preferences. When the response arrives, it reports the request latency and records the time it
 * was received. It keeps the entries whose gpkg package PackageChecker rates as state 1 and saves
 * them only if at least four pass. recommendDataReady is set at the end whatever the outcome.
 */
package cn.ixlenia.app;

import android.os.Bundle;

import cn.ixlenia.biz.pkg.PackageChecker;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.lib.env.ClientEnv;
import cn.ixlenia.module.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecommendResolveTask implements Runnable {

	final NineGameClientApplication application;
	final Bundle bundle;
	
	RecommendResolveTask(NineGameClientApplication application, Bundle bundle) {
		this.application = application;
		this.bundle = bundle;
	}
	
	@Override
	public void run() {
		Logger.log("start resolveing recommend data");
		// A missing "list" key gives null, which skips the report, the saved time and the parsing.
		String recommendData=bundle.getString("list");
		try {
			JSONArray data = null;
			if (recommendData != null) {
                long time = System.currentTimeMillis();
                // Latency is the current time minus recommendRequestTime, sent as a
                // backquote-separated event string together with the stat tag.
                EventStatReporter.getInstance().report("requesttime`yjanck`"
                        + ClientEnv.getInstance().getStatTag() + "`" + (time - application.recommendRequestTime));
                NineGameClientApplication.getInstance().getPreferences().edit()
                        .putLong("recommend_response_received_time", time).commit();
                data = new JSONArray(recommendData);
            }
            if(data!=null){
                Logger.log(data.toString());
                JSONArray outData = new JSONArray();
                //数据转换成字符串保存到sharePreferences中
                for (int i = 0; i < data.length() && outData.length()<=8; i++) {
                	Logger.log("recommend>>>jsonObject>>"+data.getJSONObject(i).toString());
                    JSONObject jsonObject = data.getJSONObject(i);
                    // An entry whose gpkg has packageName but no versionCode makes getInt throw a
                    // JSONException, which ends the whole loop and skips the save.
                    if( jsonObject!=null && jsonObject.has("gpkg") && jsonObject.getJSONObject("gpkg").has("packageName") && PackageChecker.getInstallState(application.getPackageManager(),jsonObject.getJSONObject("gpkg").getString("packageName"),jsonObject.getJSONObject("gpkg").getInt("versionCode"))==1){
                        outData.put(jsonObject);
                    }
                }
                // With fewer than four kept entries nothing is written, so any previously saved
                // array stays.
                if (outData.length() >= 4) {
                    application.getPreferences().edit()
                            .putString("recommend_jsonarray_data",
                                    outData.toString()).commit();
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set outside the try, so the flag becomes true even after a JSONException.
		application.recommendDataReady = true;
		Logger.log("finish resolveing recommend data");
	}

}
