/*
 * Holds a lookup table indexed by EventType ordinal, in which FLEX_PARAM_CHANGES maps to 1 and
 * every other constant stays 0.
 */
package cn.ixlenia.system.service;

import cn.ixlenia.module.event.EventType;

class DownloadEventSwitchMap
{
  static final int[] $SwitchMap$cn$ixlenia$module$event$EventType = new int[EventType.values().length];

  static
  {
    try
    {
      $SwitchMap$cn$ixlenia$module$event$EventType[EventType.FLEX_PARAM_CHANGES.ordinal()] = 1;
    }catch (NoSuchFieldError localNoSuchFieldError1){
    	
    }
  }
}
