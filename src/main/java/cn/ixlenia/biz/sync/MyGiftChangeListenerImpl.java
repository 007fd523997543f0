/*
 * Publishes a gift data changed event with a null payload, so handlers learn only that something
 * changed, not what.
 */
package cn.ixlenia.biz.sync;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

public class MyGiftChangeListenerImpl implements MyGiftChangeListener {
  @Override
  public void notifyChange() {
    NineGameClientApplication.getInstance().getEventCenter()
        .notifyEvent(EventType.MY_GIFT_DATA_CHANGE, null, 3);
  }
}
