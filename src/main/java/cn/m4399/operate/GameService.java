/*
 * Holds one shared cipher built from a public key and uses it to wrap request bodies for the game
 * service. initCrypto must succeed before encryptParams is called, and isReady lets callers check
 * that.
 */
package cn.m4399.operate;

import java.security.GeneralSecurityException;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;

public class GameService {
    public static final GameService INSTANCE = new GameService();

    public static final SdkLogger LOG = LogHelper.createLogger("GameService");

    private RsaAesCipher crypto;

    public RsaAesCipher getCrypto() {
        return crypto;
    }

    /**
     * Any failure is printed and swallowed, leaving crypto as it was, which is null if it was
     * never set.
     */
    public void initCrypto(String publicKey) {
        try {
            crypto = new RsaAesCipher(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the cipher's encrypted key and IV alongside the Base64 ciphertext and the plain game
     * key; while crypto is still null, this throws NullPointerException.
     */
    public JsonMap<String, String> encryptParams(String post) throws GeneralSecurityException {
        JsonMap<String, String> ret = new JsonMap<>();
        ret.put("es", crypto.encryptedKey);
        ret.put("eiv", crypto.encryptedIv);
        ret.put("data", crypto.encryptToBase64(post));
        ret.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());

        return ret;
    }

    public boolean isReady() {
        return crypto != null;
    }
}
