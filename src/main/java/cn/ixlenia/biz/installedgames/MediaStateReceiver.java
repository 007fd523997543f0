/*
 * Turns storage media broadcasts into one mounted flag and sends it to the background process as
 * an external storage state event, keyed by the event type's ordinal.
 */
package cn.ixlenia.biz.installedgames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;

class MediaStateReceiver extends BroadcastReceiver {
  final ReceiverRegistrar registrar;

  MediaStateReceiver(ReceiverRegistrar registrar) {
    this.registrar = registrar;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Only a media-mounted action gives true. Eject and every other registered media action, such
    // as unmounted or scanner events, report false.
    boolean mounted = !Intent.ACTION_MEDIA_EJECT.equals(action)
        && Intent.ACTION_MEDIA_MOUNTED.equals(action);
    BackProcMessenger.sendBoolean(EventType.EXTERNAL_STORAGE_STATE.ordinal(), mounted);
  }
}
