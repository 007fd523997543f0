/*
 * Declares three native static file queries bound to the library util, which the static block
 * loads when the class first initializes.
 */
package cn.ixlenia.biz.util;

public class NativeUtil {

	static {
		try {
			System.loadLibrary("util");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native static String getMd5(String filename);
	
	public native static long lastAccessTime(String filename);
	
	public native static boolean fileExists(String filename);
}
