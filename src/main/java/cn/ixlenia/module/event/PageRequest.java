/*
 * Immutable untyped pair; receivers cast first and second according to the event they came with.
 */
package cn.ixlenia.module.event;

/** A pair carried by page events: for SWITCH_PAGE the page id and the data handed to the page. */
public class PageRequest {
    public final Object first;
    public final Object second;

    public PageRequest(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
