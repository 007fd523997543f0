/*
 * Mutable holder of two public strings, both null until assigned.
 */
package cn.ixlenia.biz.util;

public class StringPair
{

    public String first;
    public String second;

    public StringPair()
    {
    }
}
