/*
 * On each connectivity change, reads the current network type and announces it three ways. The
 * ordinal goes to the background process, the ordinal goes to the local event center, and a
 * settings-changed JSON string with the type's value goes to the background process.
 */
package cn.ixlenia.biz.installedgames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkStateReceiver extends BroadcastReceiver {
  final ReceiverRegistrar registrar;

  NetworkStateReceiver(ReceiverRegistrar registrar) {
    this.registrar = registrar;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    NetworkInfo type = NetworkMonitor.getNetworkType();
    BackProcMessenger.sendInt(EventType.NETWORK_STATE_CHANGED.ordinal(), type.ordinal());
    registrar.app.getEventCenter().notifyEvent(EventType.NETWORK_STATE_CHANGED, Integer.valueOf(type.ordinal()),
        2);
    try {
      // Only the JSON step can throw here. It is caught and printed, and the two announcements
      // above are already sent.
      JSONObject jsonData = new JSONObject();
      jsonData.put("network_type",
          type.getValue());
      BackProcMessenger.sendString(EventType.SETTINGS_CHANGED.ordinal(),
          jsonData.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
