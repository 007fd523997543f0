/*
 * Acts only on broadcasts whose action is "repeat_task", calling the installed-game manager's
 * repeatable tasks directly from onReceive; any other action is ignored.
 */
package cn.ixlenia.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * Receives the repeating "repeat_task" alarm set by InstalledGameManager.scheduleRepeatingTask
 * and runs the manager's repeatable tasks.
 */
public class BackProcessReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("repeat_task".equals(intent.getAction())) {
            NineGameClientApplication.getInstance().getInstalledGameManager().runRepeatableTasks();
        }
    }
}
