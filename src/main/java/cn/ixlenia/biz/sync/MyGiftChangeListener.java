/*
 * Single callback saying the user's gift data changed, with no payload.
 */
package cn.ixlenia.biz.sync;

public interface MyGiftChangeListener {

  void notifyChange();
}
