/*
 * Sends booked gift deletes and inserts to the event center first, then to the sync center, with
 * code 40001 for deletes and 40002 for inserts.
 */
package cn.ixlenia.biz.sync;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

import java.util.ArrayList;

public class BookGiftSyncImpl implements BookGiftSyncListener {
  @Override
  public void deleteBookGifts(ArrayList<Integer> sceneIds) {
    NineGameClientApplication app = NineGameClientApplication.getInstance();
    app.getEventCenter().notifyEvent(EventType.BOOK_GIFT_DATA_DELETE, sceneIds, 3);
    app.getSyncCenter().sync(40001, sceneIds);
  }

  @Override
  public void insertBookGifts(ArrayList<String> jsonBookGifts) {
    NineGameClientApplication app = NineGameClientApplication.getInstance();
    app.getEventCenter().notifyEvent(EventType.BOOK_GIFT_DATA_INSERT, jsonBookGifts, 3);
    app.getSyncCenter().sync(40002, jsonBookGifts);
  }
}
