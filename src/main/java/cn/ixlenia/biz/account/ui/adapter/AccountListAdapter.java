/*
 * Binds the phone-login history list. getView inflates or reuses a row, fills phone and nickname
 * from the row's map, tints the current row, and wires the delete icon and the row tap to the
 * shared AccountListListener. The list can be swapped with setData or setItems, and getCount
 * treats a null list as empty.
 */
package cn.ixlenia.biz.account.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.common.AccountListListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * History list of the phone-login screens. Each row is a HashMap: 1 = phone, 2 = nickname,
 * 3 = Boolean "is the typed phone". The delete icon fires onAction(actions[0], position), a tap
 * on the row fires onAction(actions[1], position).
 */
public class AccountListAdapter extends BaseAdapter {
    private final Context context;
    private final int[] actions;
    /**
     * May be null; getCount then reports 0, but getItem and getView index into it directly.
     */
    private ArrayList items;
    private final AccountListListener listener;

    public AccountListAdapter(Context context, int[] actions, ArrayList items, AccountListListener listener) {
        this.context = context;
        this.actions = actions;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Only swaps the reference; nothing here calls notifyDataSetChanged, so the caller decides
     * when the list redraws.
     */
    public void setData(ArrayList items) {
        this.items = items;
    }

    public void setItems(ArrayList items) {
        setData(items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.account_history_list_item, parent, false);
        // Keys are looked up as boxed Integers, so a map keyed by Long or String values yields
        // nulls and therefore empty text.
        HashMap item = (HashMap) items.get(position);
        Object phone = item.get(1);
        Object nickname = item.get(2);
        ((TextView) row.findViewById(R.id.account_history_item_phone_textview)).setText(phone == null ? "" : phone.toString());
        ((TextView) row.findViewById(R.id.account_history_item_nickname_textview)).setText(nickname == null ? "" : nickname.toString());
        // Non-current rows get color 0, which clears the tint that a reused row may still carry
        // from a current one.
        row.setBackgroundColor(Boolean.TRUE.equals(item.get(3))
                ? context.getResources().getColor(R.color.account_row_current) : 0);
        // Listeners are set anew on each bind, so a reused row reports its current position rather
        // than the one it was first inflated for.
        row.findViewById(R.id.account_history_item_delete_imageview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(Integer.valueOf(actions[0]), Integer.valueOf(position));
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(Integer.valueOf(actions[1]), Integer.valueOf(position));
            }
        });
        return row;
    }
}
