/*
 * Encrypts a password with one of two server RSA public keys held in static fields. encrypt picks
 * the key by number, calls refreshKey once if that key is not loaded, and fails if it is still
 * missing. refreshKey fetches both keys in one call and replaces them together under the class
 * lock, which is also the lock getKey takes.
 */
package cn.ixlenia.biz.account.core.util.crypto;

import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import cn.ixlenia.biz.account.a.sdk.AppState;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;

/**
 * 用服务端的 RSA 公钥加密密码。公钥(1 号、2 号)由服务端 account.getPublicKey 下发
 * (data: key1/key2，X.509 编码再 Base64)，首次加密时获取；服务端回 133(公钥过期)时重新获取。
 * 密文为 RSA/ECB/PKCS1Padding 结果的 Base64。
 */
public class RsaUtils {

    /**
     * Both are null until the first successful refreshKey, so the first encrypt triggers a fetch.
     */
    private static PublicKey key1;
    private static PublicKey key2;

    public static String encrypt(int keyNo, String plain) throws Exception {
        if (plain == null) {
            throw new Exception("password is null");
        }
        PublicKey key = getKey(keyNo);
        // Only one refresh is tried per call. If it fails, or the fetched pair still lacks the
        // key, the exception below is thrown.
        if (key == null && refreshKey()) {
            key = getKey(keyNo);
        }
        if (key == null) {
            throw new Exception("rsa key " + keyNo + " unavailable");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11; for a 2048-bit
        // key that is 245 UTF-8 bytes, and anything longer makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    private static synchronized PublicKey getKey(int keyNo) {
        // Any number other than 2 selects key1, so 0, 1 and 5 all use key1.
        return keyNo == 2 ? key2 : key1;
    }

    /** 重新获取服务端公钥，成功返回 true */
    public static boolean refreshKey() {
        ApiResult result = ApiClient.call("account.getPublicKey", null, AppState.appId);
        JSONObject data = result.getData();
        if (!result.isSuccess() || data == null) {
            return false;
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // A missing key1 or key2 makes getString throw, so it is caught and returns false, and
            // the keys already held are left as they were.
            PublicKey k1 = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(data.getString("key1"), Base64.DEFAULT)));
            PublicKey k2 = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(data.getString("key2"), Base64.DEFAULT)));
            // Both keys are decoded before either field changes, so readers never see one new key
            // paired with one old key.
            synchronized (RsaUtils.class) {
                key1 = k1;
                key2 = k2;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
