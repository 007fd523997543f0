/*
 * Holds the views of one recommended-game grid cell. GamesAdapter.getView fills it and stores it
 * as the cell's tag so that onItemClick can toggle the checkbox.
 */
package cn.ixlenia.biz.browser;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ixlenia.biz.base.ui.RecyclingImageView;

public class GameViewHolder
{

    public RecyclingImageView icon;
    public TextView name;
    public TextView desc;
    public CheckBox checkBox;
    public View bottomLine;

    final RecommendDialog dialog;

    public GameViewHolder(RecommendDialog dialog)
    {
        this.dialog = dialog;
    }
}
