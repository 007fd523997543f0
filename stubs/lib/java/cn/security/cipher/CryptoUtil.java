package cn.security.cipher;

/**
 * STAND-IN for the maker's block cipher library (keyed by 16 ints), which is not available.
 * It does NOT encrypt or decrypt: encrypt returns a copy of the data unchanged and decrypt leaves
 * the data as it is. So the hidden channel id in assets/UCGameConfig.ini is not decoded, and the
 * "encrypted" request bodies and IMEI are sent as plain bytes. Main-code stand-in: this folder is
 * compiled with the app's sources.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /** Would encrypt data in the given mode; the stand-in returns an unchanged copy. */
    public static byte[] encrypt(int mode, byte[] data, int[] key) {
        return data == null ? null : data.clone();
    }

    /** Would decrypt data in place; the stand-in leaves it unchanged and returns false. */
    public static boolean decrypt(byte[] data, int[] key) {
        return false;
    }
}
