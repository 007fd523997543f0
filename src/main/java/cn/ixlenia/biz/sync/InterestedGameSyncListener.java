/*
 * Callback pair for interested games added or removed, given as id lists.
 */
package cn.ixlenia.biz.sync;

import java.util.List;

public interface InterestedGameSyncListener {

  void insertInterestedGames(List<Integer> gameIds);

  void deleteInterestedGames(List<Integer> gameIds);
}
