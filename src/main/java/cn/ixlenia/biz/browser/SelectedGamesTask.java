/*
 * Runs on the background executor after the download button is pressed. It collects each checked,
 * non-empty item from the dialog's adapter, converts it with buildGameInfo, and hands the list to
 * PageNavigator.downloadGames with a DownloadListener.
 */
package cn.ixlenia.biz.browser;

import cn.ixlenia.module.download.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SelectedGamesTask implements Runnable
{

    final RecommendDialog dialog;

    SelectedGamesTask(RecommendDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        try
        {
            List<JSONObject> gameInfoArr = new ArrayList<JSONObject>();
            for (int i = 0; i < dialog.adapter.getCount(); i++)
            {
                JSONObject game = (JSONObject) dialog.adapter.getItem(i);
                // Empty placeholder objects have length 0 and are skipped, even though their flags
                // are checked.
                if (game != null && game.length() > 0)
                {
                    boolean checked = dialog.adapter.getCheckedStates().get(i);
                    if (checked)
                    {
                        JSONObject gameInfo = dialog.buildGameInfo(game);
                        gameInfoArr.add(gameInfo);
                    }
                }
            }
            // With no checked games, no download call is made.
            if (gameInfoArr.size() > 0)
            {
                PageNavigator.downloadGames(gameInfoArr, new DownloadListener(this));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
