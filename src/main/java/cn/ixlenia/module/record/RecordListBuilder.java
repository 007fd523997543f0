package cn.ixlenia.module.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Turns a map of list items keyed by download key into the list an adapter shows. */
public class RecordListBuilder {

    public static List buildList(Map items) {
        return new ArrayList(items.values());
    }
}
