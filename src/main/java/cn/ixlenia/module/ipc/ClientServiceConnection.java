/*
 * Tracks the foreground's binding to BackProcMessenger. On connect it only publishes the binder as
 * the static PreferenceService and notifies the application; connectionState stays as it is and
 * turns 1 only when message 10002 arrives. On disconnect it resets the state to -1 and clears the
 * messenger and the service, so the next send binds again through ConnectTask.
 */
package cn.ixlenia.module.ipc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.log.Logger;

class ClientServiceConnection implements ServiceConnection {
    final  MessengerClient client;
    ClientServiceConnection(MessengerClient client) {
        this.client = client;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MessengerClient.remoteService = BackProcProxyStub.asInterface(service);
        NineGameClientApplication.getInstance().onServiceBound();
        Logger.info("Messenger:onServiceConnected : " + service);
        client.connected = true;
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.connectionState = -1;
        client.remoteMessenger = null;
        MessengerClient.remoteService = null;
        client.connected = false;
    }
}
