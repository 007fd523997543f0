/*
 * Backs the recommendation grid with a list of flat game JSON objects and a parallel list of
 * checked flags, both grown together so that index i in one matches index i in the other. Every
 * item starts checked, including the empty placeholder objects RecommendDialog appends to fill the
 * last row. A tap toggles a flag and pushes the new count and selected size to the dialog's
 * summary and download button. SelectedGamesTask later reads the same flags to pick what to
 * download.
 */
package cn.ixlenia.biz.browser;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.ui.RecyclingImageView;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.image.ImageLoader;
import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class GamesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{

    /**
     * This starting list is replaced by the one passed to the constructor, and the adapter keeps
     * that same list object, so items added through addItem also appear in the caller's list.
     */
    private List<JSONObject> items = new ArrayList<JSONObject>();

    private List<Boolean> checkedStates;

    final RecommendDialog dialog;

    GamesAdapter(RecommendDialog recommendDialog,List<JSONObject> items)
    {
        this.dialog = recommendDialog;
        this.items = items;
        // Every item given at construction starts checked, which keeps checkedStates the same
        // length as items.
        checkedStates = new ArrayList<Boolean>(this.items.size());
        for (int i = 0; i < this.items.size(); i++)
        {
            checkedStates.add(true);
        }
    }

    public void addItem(JSONObject jo)
    {
        items.add(jo);
        checkedStates.add(true);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    final List<Boolean> getCheckedStates()
    {
        return checkedStates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // Each call inflates a fresh row, so the margin changes below start from the layout's own
        // values and never add up across calls.
        View view = LayoutInflater.from(dialog.context).inflate(R.layout.recommend_games_item, null);
        GameViewHolder holder = new GameViewHolder(dialog);
        holder.icon = (RecyclingImageView) view.findViewById(R.id.ivGameIcon);
        holder.name = (TextView) view.findViewById(R.id.tvGameName);
        holder.desc = (TextView) view.findViewById(R.id.tvDesc);
        holder.bottomLine = view.findViewById(R.id.bottom_line);
        holder.checkBox = (CheckBox) view.findViewById(R.id.mCheckbox);
        // A fresh row shows the position's checked state, which a tap toggles from.
        holder.checkBox.setChecked(checkedStates.get(position));
        view.setTag(holder);

        // Only positions 0 to 5 keep their bottom line, and from position 6 on it is hidden.
        // Within that range, positions 0 and 3 get lineMargin added on the left, positions 2 and 5
        // get it on the right, and positions 1 and 4 keep the layout's margins.
        if (position > 5)
        {
            holder.bottomLine.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) holder.bottomLine.getLayoutParams());
            // 底部占位图线段
            if (position % 3 == 0)
            {
                Logger.log("postion2>>>" + position);
                params.setMargins(
                        params.leftMargin + dialog.lineMargin,
                        params.topMargin, params.rightMargin, params.bottomMargin);
                holder.bottomLine.setLayoutParams(params);
            }
            else if (position % 3 == 2)
            {
                Logger.log("postion3>>>" + position);
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin + dialog.lineMargin,
                        params.bottomMargin);
                holder.bottomLine.setLayoutParams(params);
            }
        }

        JSONObject jo = (JSONObject) getItem(position);
        // Placeholder objects are empty, so they fail this check and show a blank cell with an
        // invisible checkbox.
        if (jo != null && jo.has("gameName"))
        {
            try
            {
                // A missing field stops the rest of the binding. For example, a missing gameIcon
                // leaves the name and description set but loads no icon.
                String gameName = jo.getString("gameName");
                holder.name.setText(gameName);

                String desc = buildDesc(jo);
                holder.desc.setText(desc);

                String icon = jo.getString("gameIcon");
                ImageLoader.display(holder.icon, icon, R.drawable.default_icon_9u);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Logger.log("postion1>>>" + position);
        }
        else
        {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.name.setVisibility(View.INVISIBLE);
            holder.desc.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Null observers are dropped here instead of being passed to BaseAdapter.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        if (observer != null)
        {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Relies on the holder tag set in getView. The new state is read from the toggled
        // checkbox, and checkedCount is the count after the toggle. The button is disabled
        // when no real game remains checked. Placeholder cells stay checked, since getCheckedCount
        // subtracts them as checked.
        if (!items.get(position).has("gameName"))
        {
            return;
        }
        GameViewHolder holder = (GameViewHolder) view.getTag();
        holder.checkBox.toggle();
        checkedStates.set(position, holder.checkBox.isChecked());
        int checkedCount = getCheckedCount();
        // getCheckedCount already excludes placeholders, and getTotalSize also refreshes
        // dialog.selectedSize before the summary is redrawn.
        dialog.showWelcomeMark(getCheckedCount(), getTotalSize());
        if (checkedCount == 0)
        {
            dialog.downloadButton.setEnabled(false);
        }
        else
        {
            dialog.downloadButton.setEnabled(true);
        }
    }

    public int getCheckedCount()
    {
        int sum = 0;
        for (Boolean bolValue : checkedStates)
        {
            sum = bolValue ? sum + 1 : sum;
        }
        // Example: four games plus two placeholders, all checked, give 6 - 2 = 4. Unchecking one
        // game gives 5 - 2 = 3.
        return sum - dialog.placeholderCount;
    }

    /**
     * Sums allSize over checked items; placeholders have no allSize and add nothing. The sum
     * starts at zero in dialog.selectedSize too, and each time a checked item is added, the
     * running sum is copied there.
     */
    final long getTotalSize()
    {
        long fileSize = 0;
        dialog.selectedSize = 0;
        try
        {
            for (int i = 0; i < items.size(); i++)
            {
                JSONObject jo = items.get(i);
                if (jo != null && jo.has(RecommendDialog.allSizeKey))
                {
                    boolean checked = checkedStates.get(i);
                    if (checked)
                    {
                        fileSize += jo.getLong(RecommendDialog.allSizeKey);
                        dialog.selectedSize =fileSize;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failing read keeps the sum gathered so far, both in the return value and in
            // dialog.selectedSize.
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Builds the row's second line from a fixed label when isSimple is false or from the category
     * otherwise, followed by " | " and the formatted allSize. If a field is missing, the text
     * built before the failure is returned, for example the label without a size.
     */
    private String buildDesc(JSONObject jo)
    {
        String desc = "";
        try
        {
            if (!jo.getBoolean("isSimple"))
            {
                desc = "公测 | ";
            }
            else
            {
                desc = jo.getString("category") + " | ";
            }

            desc += JsonUtil.formatSize(jo.getLong(RecommendDialog.allSizeKey));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return desc;
    }
}
