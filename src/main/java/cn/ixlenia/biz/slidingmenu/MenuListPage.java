/*
 * Builds a menu list page whose subclasses supply the entries: refresh clears the list, resets the
 * row count and calls fill, which adds headings and rows through addHeading and addRow. The empty
 * line shows only when fill added no row. Each row's text and button carry the entry as their tag,
 * so the single click handler can pass it back to open or remove. A removal is always followed by
 * a fresh refresh.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.module.event.EventType;

/**
 * A page of the sliding menu over entries the app stores: the header with its title and back, one
 * row per entry (a tap on its text opens it, its button takes it off) and a line saying when there
 * is none. The rows are read again each time the page comes to the front.
 */
abstract class MenuListPage extends BasePanel implements View.OnClickListener {

    private final LinearLayout list;
    private final int removeText;
    /**
     * Rows added since the last refresh. Headings are not counted, so a list holding only headings
     * still shows the empty line.
     */
    private int rows;

    MenuListPage(Context context, int title, int emptyText, int removeText) {
        super(context, R.layout.menu_list_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(title);
        ((TextView) findView(R.id.tvEmpty)).setText(emptyText);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        list = (LinearLayout) findView(R.id.list);
        this.removeText = removeText;
    }

    /** Adds a row for each stored entry. */
    abstract void fill();

    /** Takes the entry off. */
    abstract void remove(Object entry);

    /** Opens the entry; the pages whose entries open say how. */
    void open(Object entry) {
    }

    @Override
    public void onResume() {
        refresh();
    }

    void refresh() {
        list.removeAllViews();
        rows = 0;
        fill();
        findView(R.id.tvEmpty).setVisibility(rows == 0 ? View.VISIBLE : View.GONE);
    }

    void addHeading(int text) {
        TextView heading = new TextView(context);
        heading.setText(text);
        heading.setPadding(16, 16, 16, 0);
        list.addView(heading);
    }

    void addRow(String text, Object entry) {
        View row = LayoutInflater.from(context).inflate(R.layout.menu_list_item, list, false);
        TextView name = (TextView) row.findViewById(R.id.tvItemText);
        name.setText(text);
        // The entry is stored in the view's tag and onClick reads it back, so the text and the
        // button of one row carry the same object.
        name.setTag(entry);
        name.setOnClickListener(this);
        Button remove = (Button) row.findViewById(R.id.btnItemRemove);
        remove.setText(removeText);
        remove.setTag(entry);
        remove.setOnClickListener(this);
        list.addView(row);
        rows++;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnHeaderBarBack:
            eventBus.send(EventType.POP_PAGE, null, 3);
            break;
        case R.id.tvItemText:
            open(v.getTag());
            break;
        case R.id.btnItemRemove:
            remove(v.getTag());
            // Rebuilds the list at once so a removed row drops out; a subclass whose removal
            // finishes later has to refresh again itself.
            refresh();
            break;
        default:
            break;
        }
    }
}
