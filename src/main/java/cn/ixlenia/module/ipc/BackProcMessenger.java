/*
 * Bound service in the background process that pairs two one-way Messenger channels with a binder.
 * On bind it stores the foreground Messenger from the intent, returns a PreferenceServiceImpl as
 * the binder, and replies with message 10002 holding a Messenger for BackProcHandler; on unbind
 * both references are dropped. The static send methods let background code push one typed value
 * under the key "data" to the foreground. Each returns false when no foreground is bound or the
 * send fails.
 */
package cn.ixlenia.module.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;

/**
 * background process communication service
 */
public class BackProcMessenger extends Service {

	/**
	 * Static so the send methods need no service reference; each bind replaces it, so only the
	 * latest foreground messenger is kept.
	 */
	private static Messenger foregroundMessenger;
	/**
	 * Built together with the service, so incoming messages run on the Looper of the thread that
	 * constructed the service.
	 */
	private Handler incomingHandler = new BackProcHandler(this);
	/**
	 * Filled lazily by BackProcHandler when the first message arrives.
	 */
	BundleCallback messageDispatcher;
	private IBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public IBinder onBind(Intent intent) {
		binder = new PreferenceServiceImpl();
		// Must be set before sendBackMessenger, which sends nothing while it is null.
		foregroundMessenger = intent.getParcelableExtra("fore_messenger");

		sendBackMessenger();
		return binder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		binder = null;
		foregroundMessenger = null;
		return super.onUnbind(intent);
	}

	// hands the foreground process a messenger for this process
	private void sendBackMessenger() {
		if (foregroundMessenger != null) {
			Message message = Message.obtain(null, 10002);
			Bundle bundle = new Bundle();
			bundle.putParcelable("back_messenger", new Messenger(incomingHandler));
			message.setData(bundle);
			try {
				foregroundMessenger.send(message);
			} catch (RemoteException e) {
				Logger.error("Messenger:onBind error in background process : " + e);
			}
		}
	}

	public static boolean sendParcelable(int type, Parcelable data) {
		boolean state = true;
		if (foregroundMessenger == null) {
			state = false;
		} else {
			Message message = Message.obtain(null, type);
			Bundle bundle = new Bundle();
			bundle.putParcelable("data", data);
			message.setData(bundle);
			state = sendMessage(message);
		}
		return state;
	}

	/**
	 * The list is stored with putParcelableArrayList, so its elements must be Parcelable.
	 */
	public static boolean sendParcelableList(int type, ArrayList data) {
		boolean state = true;
		if (foregroundMessenger == null) {
			state = false;
		} else {
			Message message = Message.obtain(null, type);
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("data", data);
			message.setData(bundle);
			state = sendMessage(message);
		}
		return state;
	}

	/**
	 * Example: sendInt(3, 50) sends a message with what 3 and a Bundle holding data=50; a
	 * ForegroundMessageHandler listener reads 3 as an EventType ordinal.
	 */
	public static boolean sendInt(int type, int data) {
		boolean state = true;
		if (foregroundMessenger == null) {
			state = false;
		} else {
			Message message = Message.obtain(null, type);
			Bundle bundle = new Bundle();
			bundle.putInt("data", data);
			message.setData(bundle);
			state = sendMessage(message);
		}
		return state;
	}

	public static boolean sendBoolean(int type, boolean data) {
		boolean state = true;
		if (foregroundMessenger == null) {
			state = false;
		} else {
			Message message = Message.obtain(null, type);
			Bundle bundle = new Bundle();
			bundle.putBoolean("data", data);
			message.setData(bundle);
			state = sendMessage(message);
		}
		return state;
	}

	public static boolean sendString(int type, String data) {
		boolean state = true;
		if (foregroundMessenger == null) {
			state = false;
		} else {
			Message message = Message.obtain(null, type);
			Bundle bundle = new Bundle();
			bundle.putString("data", data);
			message.setData(bundle);
			state = sendMessage(message);
		}
		return state;
	}

	/**
	 * Callers null-check foregroundMessenger before calling this; it is read once more into a local,
	 * since onUnbind may clear it in between, and then counts as no client bound.
	 */
	private static  boolean sendMessage(Message message) {
		Messenger messenger = foregroundMessenger;
		if (messenger == null) return false;
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			Logger.error("Messenger:send error in background process : " + e);
			return false;
		}
		return true;
	}
}
