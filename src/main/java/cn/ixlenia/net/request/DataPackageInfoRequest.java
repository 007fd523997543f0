/*
 * Posts a data package install path string and turns the JSON reply into Packet objects for the
 * caller. execute sends datapkgInstallPaths as a POST form parameter with caching off.
 * parseDataPackageInfos reads the datapkgApkpkgs array, builds one Packet per element and puts the
 * list into the result bundle under data_package_infos.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.d.Method;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.model.pojo.Packet;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.http.ApiCall;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPackageInfoRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) {
		/* build url. */
		String url = RequestHelper.buildUrlWithQuery(context, "/tclient/getdatapkginfo.html");
		Logger.log(request.getString("datapkgInstallPaths"));

		/* build params from request. */
		HashMap<String, String> params = new HashMap<String, String>(0);
		params.put("datapkgInstallPaths", request.getString("datapkgInstallPaths"));

		/* send request. */
		ApiCall apiCall = new ApiCall(context, url, request);
		apiCall.setCacheEnabled(false);
		apiCall.setPlainText(true);
		apiCall.setParams(params);
		apiCall.setMethod(Method.POST);

		/* process response. */
		ConnectionResult response = apiCall.execute();
		Logger.log(response.body);
		return parseDataPackageInfos(response.body);
	}

	/**
	 * Every field is optional. A missing key keeps its default, 0 for numbers and an empty string
	 * for text, so an element {"gameId":7} yields a Packet with gameId 7, packageId 0, fileSize 0
	 * and empty names and paths. A JSONException stops the loop: a reply that is not JSON, a
	 * missing datapkgApkpkgs array, or a value getInt cannot read as a number. Packets built
	 * before it stay in the list, and an empty list is returned when the failure comes first.
	 */
	private Bundle parseDataPackageInfos(String source) {
		ArrayList<Packet> infos = new ArrayList<Packet>(0);

		try {
			JSONObject json = new JSONObject(source);
			JSONArray array = json.getJSONArray("datapkgApkpkgs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);

				int packageId = 0;
				if (object.has("apkpkgId"))
					packageId = object.getInt("apkpkgId");

				int gameId = 0;
				if (object.has("gameId"))
					gameId = object.getInt("gameId");

				String packageName = "";
				if (object.has("apkpkgName"))
					packageName = object.getString("apkpkgName");

				String gameName = "";
				if (object.has("gameName"))
					gameName = object.getString("gameName");

				String entry = "";
				if (object.has("datapkgRootEntries"))
					entry = object.getString("datapkgRootEntries");

				String installPath = "";
				if (object.has("datapkgInstallPath"))
					installPath = object.getString("datapkgInstallPath");

				String logoImage = "";
				if (object.has("logoImagePath"))
					logoImage = object.getString("logoImagePath");

				int fileSize = 0;
				if (object.has("datapkgFileSize"))
					fileSize = object.getInt("datapkgFileSize");

				infos.add(new Packet(packageId, gameId, packageName, gameName, entry, installPath, logoImage, fileSize));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("data_package_infos", infos);
		return bundle;
	}
}
