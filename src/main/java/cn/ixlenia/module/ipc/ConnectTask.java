/*
 * Runs on a BackgroundExecutor thread and delivers one message after the handshake with the
 * background process. A task that finds the state at -1 moves it to 0 and binds BackProcMessenger,
 * passing a Messenger for the client's BackMessageHandler. A task that sees 0 waits on
 * connectionLock until BackMessageHandler sets the state to 1 and calls notifyAll.
 */
package cn.ixlenia.module.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import cn.ixlenia.module.log.Logger;

class ConnectTask implements Runnable{
    final  MessengerClient client;
    private Message message;

    public ConnectTask(MessengerClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        if (client.connectionState == -1) {
            client.connectionState = 0;
            Logger.info("Messenger:start connectToBackProc");
            Intent intent = new Intent(client.appContext, BackProcMessenger.class);
            intent.putExtra("fore_messenger", new Messenger(client.incomingHandler));
            client.appContext.bindService(intent, client.connection, Context.BIND_AUTO_CREATE);
        }
        synchronized (client.connectionLock) {
            if (client.connectionState == 0) {
                try {
                    Logger.info("Messenger:wait for connect background success");
                    // Blocks the executor thread. If the wait is interrupted, delivery is still
                    // attempted, and deliverMessage drops the message while remoteMessenger is
                    // null.
                    client.connectionLock.wait();
                } catch (InterruptedException e) {
                    Logger.error("Messenger:run conn task error : " + e);
                }
            }
        }
        client.deliverMessage(message);

    }
}
