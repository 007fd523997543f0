/*
 * Foreground end of the messenger channel to BackProcMessenger. Each send builds a Message and,
 * once connectionState is 1, sends it at once on the caller's thread. Otherwise a ConnectTask
 * binds if needed, waits for the handshake and then delivers the message. BackMessageHandler,
 * ClientServiceConnection and ConnectTask share this client's package-private fields.
 */
package cn.ixlenia.module.ipc;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;

public class MessengerClient {

	public static PreferenceService getRemoteService(){
		return remoteService;
	}
	/**
	 * Static, so every client shares it, and it holds whatever the most recent connection set.
	 */
	static PreferenceService remoteService;

	// -1: not connected, 0: connecting, 1: connected
	int connectionState = -1;
	boolean connected = false;
	Messenger remoteMessenger;
	Context appContext;
	final Object connectionLock = new Object();
	Handler incomingHandler = new BackMessageHandler(this);
	ServiceConnection connection = new ClientServiceConnection(this);
	BundleCallback listener;

	public  MessengerClient( BundleCallback listener ) {
		this.listener = listener;
		appContext = NineGameClientApplication.getInstance().getApplicationContext();
	}
	public void sendBundle(int what, Bundle data) {
		Message message = Message.obtain(null, what);
		message.setData(data);
		sendOrConnect(message);
	}

	public void sendParcelable(int what, Parcelable data) {
		Message message = Message.obtain(null, what);
		if ( data != null ) {
			Bundle bundle = new Bundle();
			// BackgroundMessageHandler reads records from this key for codes 20001, 20004 and
			// 20007.
			bundle.putParcelable("parcelable_val", data);
			message.setData(bundle);
		}
		sendOrConnect(message);
	}
	public void sendParcelableList(int what, ArrayList idList) {
		Message message = Message.obtain(null, what);
		if ( idList != null ) {
			Bundle bundle = new Bundle();
			// Stored with putIntegerArrayList, so the elements must be Integers; it is read back
			// for the 40001 to 40003 broadcasts.
			bundle.putIntegerArrayList("integer_list",idList);
			message.setData(bundle);
		}
		sendOrConnect(message);
	}

	private void sendOrConnect(Message message) {
		if ( connectionState == 1 ) {
			deliverMessage(message);
		} else {
			ConnectTask connectTask = new ConnectTask(this, message);
			BackgroundExecutor.execute(connectTask);
		}
	}

	final void deliverMessage(Message message) {
		if ( remoteMessenger != null ) {
			try {
				remoteMessenger.send(message);
			} catch ( RemoteException ex ) {
				// Resetting the state to -1 makes the next send bind again; the message that
				// failed is not retried.
				connectionState = -1;
				remoteMessenger = null;
				Logger.error("Messenger:foreground send message error ："  + ex);
			}
		}
	}

}
