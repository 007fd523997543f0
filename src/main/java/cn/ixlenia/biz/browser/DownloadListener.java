/*
 * Receives the outcome of the batch download started by SelectedGamesTask. A success reads
 * base.gameId from the result and counts a stat event carrying that id, while a failure is
 * ignored.
 */
package cn.ixlenia.biz.browser;

import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.module.download.ResultListener;
import cn.ixlenia.module.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadListener implements ResultListener
{

    final SelectedGamesTask task;

    DownloadListener(SelectedGamesTask selectedGamesTask)
    {
        task = selectedGamesTask;
    }

    @Override
    public void onSuccess(JSONObject data)
    {
        try
        {
            // A result missing base or gameId throws here, and the exception is only logged.
            int gameId = data.getJSONObject("base").getInt("gameId");
            EventStatReporter.getInstance().count(
                    "btn_down`yjanck`" + gameId + "`");
        }
        catch (JSONException e)
        {
            Logger.log(e);
        }
    }

    @Override
    public void onFailure(JSONObject data)
    {
    }

}
