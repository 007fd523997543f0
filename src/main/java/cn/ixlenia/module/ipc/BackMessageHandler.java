/*
 * Receives the messages that the background process sends back to the foreground MessengerClient.
 * Message 10002 carries the background Messenger. Storing it, setting connectionState to 1 and
 * waking the ConnectTask threads blocked on connectionLock completes the handshake. Every other
 * code goes unchanged to the client's listener.
 */
package cn.ixlenia.module.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import cn.ixlenia.module.log.Logger;

class BackMessageHandler extends  Handler {
    final  MessengerClient client;
    BackMessageHandler(MessengerClient client){
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle data = msg.getData();
        if ( data != null ) {
            // Lets the Bundle unparcel app-defined Parcelable classes carried in it.
            data.setClassLoader( MessengerClient.class.getClassLoader() );
        }
        switch (msg.what ){
            case 10002:
                if (data != null) {
                    client.remoteMessenger = (Messenger) data.getParcelable("back_messenger");
                    client.connectionState = 1;
                    Logger.info("Messenger:finish connect with background process! " + client.remoteMessenger);
                    synchronized ( client.connectionLock ){
                        client.connectionLock.notifyAll();
                    }
                    // The state is already 1, so this reply goes straight through remoteMessenger
                    // instead of through a ConnectTask.
                    client.sendBundle(10003, null);
                }
            break;
            default:
                client.listener.onResult(msg.what , data);
                break;

        }

    }
}
