/*
 * Receives booked gift changes: inserts as JSON strings, deletes as scene ids.
 */
package cn.ixlenia.biz.sync;

import java.util.ArrayList;

public interface BookGiftSyncListener {
  void insertBookGifts(ArrayList<String> jsonBookGifts);
  void deleteBookGifts(ArrayList<Integer> sceneIds);
}
