/*
 * Publishes interested game inserts and deletes as event center events carrying the game id list.
 * Unlike the booked gift version, it does not call the sync center.
 */
package cn.ixlenia.biz.sync;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

import java.util.List;

public class InterestedGameSyncImpl implements InterestedGameSyncListener {
  @Override
  public void insertInterestedGames(List<Integer> gameIds) {
    NineGameClientApplication.getInstance().getEventCenter()
        .notifyEvent(EventType.INTERESTED_GAME_DATA_INSERT, gameIds, 3);
  }

  @Override
  public void deleteInterestedGames(List<Integer> gameIds) {
    NineGameClientApplication.getInstance().getEventCenter()
        .notifyEvent(EventType.INTERESTED_GAME_DATA_DELETE, gameIds, 3);
  }
}
