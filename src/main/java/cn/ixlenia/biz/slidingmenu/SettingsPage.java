/*
 * Binds the settings layout to stored preferences. Each CheckBox child of the list is loaded from
 * its key and saved on every toggle, while the interval field is read only when the page hides.
 * save writes the local preferences and, when the remote PreferenceService is bound, mirrors the
 * value there, so both processes see the same setting.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.MessengerClient;
import cn.ixlenia.module.ipc.PreferenceService;
import cn.ixlenia.module.log.Logger;

/**
 * The menu's settings page (SETTINGS_PAGE): a switch for each preference its reader takes with a
 * default (the switch's tag is the key, its checked state in the layout the reader's default), and
 * the push poll interval in minutes, kept when the page closes. A change is written here and, over
 * the PreferenceService binder, in the background process, where the download and push services
 * read it.
 */
public class SettingsPage extends BasePanel implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private final TextView interval;
    /**
     * The minutes shown when the page was built; onHide compares against it to skip writing an
     * unchanged value.
     */
    private final long shownMinutes;

    public SettingsPage(Context context) {
        super(context, R.layout.settings_page);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        SharedPreferences prefs = app.getPreferences();
        ViewGroup list = (ViewGroup) findView(R.id.settings_list);
        // Only direct children of the list are scanned, so a CheckBox nested inside another group
        // is not bound.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof CheckBox) {
                CheckBox box = (CheckBox) list.getChildAt(i);
                // The stored state is set before the listener is attached, so loading values never
                // triggers a save.
                box.setChecked(prefs.getBoolean((String) box.getTag(), box.isChecked()));
                box.setOnCheckedChangeListener(this);
            }
        }
        interval = (TextView) findView(R.id.settings_notifications_time);
        // Stored in milliseconds: for example 1800000 shows as 30, and integer division drops any
        // remainder.
        shownMinutes = prefs.getLong("setting_notifications_time",
                context.getResources().getInteger(R.integer.notifications_interval)) / 60000;
        interval.setText(String.valueOf(shownMinutes));
    }

    @Override
    public void onClick(View v) {
        eventBus.send(EventType.POP_PAGE, null, 3);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        save((String) box.getTag(), checked);
    }

    @Override
    public void onHide() {
        try {
            long minutes = Long.parseLong(interval.getText().toString().trim());
            // Zero, negative or unchanged values are not written; text that is not a whole number
            // falls to the catch and is only logged.
            if (minutes > 0 && minutes != shownMinutes) {
                save("setting_notifications_time", minutes * 60000);
            }
        } catch (NumberFormatException e) {
            Logger.warn("settings: no interval in", interval.getText());
        }
    }

    /** Writes a Boolean or Long here and in the background process, once it is connected. */
    private void save(String key, Object value) {
        SharedPreferences.Editor edit = app.getPreferences().edit();
        PreferenceService background = MessengerClient.getRemoteService();
        try {
            if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
                if (background != null) {
                    background.putBoolean(key, (Boolean) value);
                }
            } else {
                edit.putLong(key, (Long) value);
                if (background != null) {
                    background.putLong(key, (Long) value);
                }
            }
        } catch (RemoteException e) {
            Logger.printError(e);
        }
        // The local commit runs after the try, so a failed remote call still leaves the value
        // saved in this process.
        edit.commit();
    }
}
