/*
 * Declares a factory that supplies a StreamSource to its caller.
 */
package cn.ixlenia.biz.quickdown;

public interface StreamSourceFactory {

	StreamSource getSource();

}
