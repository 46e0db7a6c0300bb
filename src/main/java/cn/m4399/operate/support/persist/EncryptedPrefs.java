/*
 * Persists SDK settings in a private SharedPreferences file and stores each value as
 * AES/CBC-encrypted text. The static read and write helpers go through the lazily created
 * singleton. write turns the value into a string with String.valueOf and encrypts it; read
 * decrypts it, and the typed reader then parses the text. A missing key, or one that does not
 * decrypt, gives the caller's default, and so does unparsable numeric text.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.m4399.operate.support.SdkCore;

/**
 * SDK-private preferences whose values are stored AES-encrypted (random IV in front, Base64),
 * under a key derived from the app's package name. A value that cannot be read back gives the
 * default.
 */
public class EncryptedPrefs {
    private static final String PREFS_NAME = "m4399_ope_encrypted_prefs";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static EncryptedPrefs instance;

    private final SharedPreferences prefs;
    private final SecretKeySpec key;

    private EncryptedPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The first 16 of the 32 digest bytes form an AES-128 key; the same package name gives the
        // same key in every run, so values written earlier still decrypt.
        key = new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * Needs SdkCore's app context on the first call; synchronized so that concurrent first calls
     * create a single instance.
     */
    public static synchronized EncryptedPrefs getInstance() {
        if (instance == null) {
            instance = new EncryptedPrefs(SdkCore.getAppContext());
        }
        return instance;
    }

    private String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each write makes the same value store as different text each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
            // The layout is IV then ciphertext; for "true" (4 bytes, padded to 16) that is 32
            // bytes, or 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV; stored text shorter than that, bad Base64, a
            // wrong key or bad padding all throw, and decrypt then returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private String read(String k) {
        String stored = prefs.getString(k, null);
        return stored == null ? null : decrypt(stored);
    }

    private void write(String k, Object value) {
        // A null value removes the key, so later reads return the default.
        if (value == null) {
            prefs.edit().remove(k).apply();
        } else {
            prefs.edit().putString(k, encrypt(String.valueOf(value))).apply();
        }
    }

    public long readLong(String k, long defValue) {
        try {
            String value = read(k);
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static String readString(String k, String defValue) {
        String value = getInstance().read(k);
        return value == null ? defValue : value;
    }

    public static boolean readBoolean(String k, boolean defValue) {
        String value = getInstance().read(k);
        // Boolean.parseBoolean gives false for any text other than "true" (in any case), rather
        // than the default.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static int readInt(String k, int defValue) {
        // A stored long outside int range is narrowed by the cast.
        return (int) getInstance().readLong(k, defValue);
    }

    public static float getFloat(String k, float defValue) {
        try {
            String value = getInstance().read(k);
            return value == null ? defValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void writeString(String k, String value) {
        getInstance().write(k, value);
    }

    public static void writeBoolean(String k, boolean value) {
        getInstance().write(k, value);
    }

    public static void writeInt(String k, int value) {
        getInstance().write(k, value);
    }

    public static void writeLong(String k, long value) {
        getInstance().write(k, value);
    }

    public static void writeFloat(String k, float value) {
        getInstance().write(k, value);
    }

    public static void deleteKey(String k) {
        // Removal needs no encryption, so it goes straight to the preferences.
        getInstance().prefs.edit().remove(k).apply();
    }
}
