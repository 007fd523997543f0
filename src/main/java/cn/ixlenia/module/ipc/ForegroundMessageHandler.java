/*
 * Turns messages from the background process into event-bus dispatches, reading what as an
 * EventType ordinal and the Bundle's "data" value as the payload. Messages with no Bundle or with
 * a what out of range are dropped. Reordering the EventType constants changes which event each
 * code means.
 */
package cn.ixlenia.module.ipc;

import android.os.Bundle;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

public class ForegroundMessageHandler implements BundleCallback {

    @Override
    public void onResult(int what, Bundle data) {
        if ( data != null ) {
            if ( what < 0 || what >= EventType.values().length ) return ;
            EventType eventType = EventType.values()[what];
            // The four types in the first group dispatch with 1; every other type dispatches with
            // 2.
            int dispatchType = 2;
            Object eventData = data.get("data");
            switch (eventType) {
                case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH :
                case DOWNLOAD_EVENT_PROGRESS_UPDATE :
                case UPDATE_GAME_INFO:
                case PACKAGE_EXTRACTING_DATA_PACKAGE:
                    dispatchType = 1;
                    break;
                default :
                    dispatchType = 2;
            }
            NineGameClientApplication.getInstance().getEventBus().dispatch(eventType, eventData, dispatchType);
        }
    }
}
