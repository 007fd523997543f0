/*
 * getItem returns null for every keyId, and instances hold no state.
 */
package cn.ixlenia.biz.util;

public class ItemLookup
{

    public static StringPair getItem(int keyId)
    {
        return null;
    }

    public ItemLookup()
    {
    }
}
