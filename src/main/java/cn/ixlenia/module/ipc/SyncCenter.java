package cn.ixlenia.module.ipc;

import android.os.Bundle;
import android.os.Parcelable;

import cn.ixlenia.app.NineGameClientApplication;

import java.util.ArrayList;

/**
 * The UI process's sender of commands to the background process (the Application's
 * getSyncCenter() and getPackageHandler()). Each call becomes a MessengerClient message under the
 * key that BackgroundMessageHandler reads: a list under "integer_list", a Parcelable under
 * "parcelable_val", a Bundle as it is.
 */
public class SyncCenter {

    final NineGameClientApplication app;

    public SyncCenter(NineGameClientApplication app) {
        this.app = app;
    }

    public void sync(int code, Object data) {
        sendMessage(code, data);
    }

    public void sendMessage(int code, Object data) {
        MessengerClient client = app.getMessengerClient();
        if (client == null) {
            return;
        }
        if (data instanceof ArrayList) {
            client.sendParcelableList(code, (ArrayList) data);
        } else if (data instanceof Bundle) {
            client.sendBundle(code, (Bundle) data);
        } else {
            client.sendParcelable(code, (Parcelable) data);
        }
    }
}
