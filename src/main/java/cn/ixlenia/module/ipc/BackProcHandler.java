/*
 * Runs in the background process on the Handler whose Messenger is sent to the foreground. It
 * restores app classes in each incoming Bundle and forwards every message to the service's
 * messageDispatcher, creating a BackgroundMessageHandler there on first use.
 */
package cn.ixlenia.module.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class BackProcHandler extends Handler{
   
    final  BackProcMessenger service;

   BackProcHandler(BackProcMessenger service){
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if ( bundle != null ) {
            bundle.setClassLoader( BackProcMessenger.class.getClassLoader() );
        }
        if ( service.messageDispatcher == null ) {
            service.messageDispatcher = new BackgroundMessageHandler(service);
        }
        service.messageDispatcher.onResult(msg.what, bundle);
    }

}
