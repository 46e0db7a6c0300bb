/*
 * Sets up a hybrid scheme: each instance makes a new AES key and IV, wraps both with the caller's
 * RSA public key, and then uses them to encrypt outgoing data and decrypt replies. The constructor
 * produces encryptedKey and encryptedIv for a peer that holds the private key. The encrypt and
 * decrypt methods reuse the same key and IV, so only data made with this instance will decrypt.
 * verifySignature checks a signature over a string using the same public key.
 */
package cn.m4399.operate;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class RsaAesCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String RSA_TRANSFORM = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";
    /**
     * Matches the PEM header, the footer, and any newline, carriage return or space, so removing
     * the matches leaves only the Base64 body.
     */
    private static final String PUBLIC_KEY_PATTERN =
            "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private final PublicKey publicKey;
    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;
    final String encryptedKey;
    final String encryptedIv;

    /**
     * Constructor.
     *
     * @param publicKey the content of public key
     */
    RsaAesCipher(@NonNull String publicKey)
            throws NoSuchAlgorithmException, IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // RSA Public Key
        byte[] decodedKey =
                Base64.decode(publicKey.replaceAll(PUBLIC_KEY_PATTERN, ""), Base64.DEFAULT);
        this.publicKey =
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));

        // AES Key
        KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
        // A 128-bit key makes getEncoded return 16 bytes, so the IV below is also 16 bytes, the
        // AES block size that CBC needs.
        aesKeyGen.init(128);
        this.secretKey = aesKeyGen.generateKey();
        // AES IvParameterSpec
        byte[] iv = new byte[this.secretKey.getEncoded().length];
        new SecureRandom().nextBytes(iv);
        this.ivSpec = new IvParameterSpec(iv);
        // Encrypted AES Key by Public Key
        final Cipher rsaCipherForSession = Cipher.getInstance(RSA_TRANSFORM);
        // The key and the IV are wrapped in two separate RSA operations; each 16-byte value fits
        // well within one PKCS#1 block.
        rsaCipherForSession.init(Cipher.ENCRYPT_MODE, this.publicKey);
        byte[] rsaEncryptedKey = rsaCipherForSession.doFinal(this.secretKey.getEncoded());
        // Android's Base64.DEFAULT output wraps lines, so the encoded strings may contain line
        // breaks.
        this.encryptedKey = Base64.encodeToString(rsaEncryptedKey, Base64.DEFAULT);

        // Encrypted AES IV by Public key
        final Cipher rsaCipherForIv = Cipher.getInstance(RSA_TRANSFORM);
        rsaCipherForIv.init(Cipher.ENCRYPT_MODE, this.publicKey);
        byte[] rsaEncryptedIV = rsaCipherForIv.doFinal(this.ivSpec.getIV());
        this.encryptedIv = Base64.encodeToString(rsaEncryptedIV, Base64.DEFAULT);
    }

    @NonNull
    public String decryptToString(@NonNull String encrypted)
            throws IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // The input must be the Base64 of data encrypted with this instance's key and IV. Anything
        // else fails in doFinal with a padding or block-size exception.
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);

        //AES parameter
        Cipher cipher =
                Cipher.getInstance(AES_TRANSFORM);
        // A new Cipher is created on each call, so no call depends on the state left by another.
        cipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.ivSpec);

        return new String(cipher.doFinal(data), UTF8);
    }

    public boolean verifySignature(@NonNull String ciphertext, @NonNull String signature)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        // The signature covers the UTF-8 bytes of the string exactly as given, not its
        // Base64-decoded form.
        byte[] messageArray = ciphertext.getBytes(UTF8);
        byte[] signArray = Base64.decode(signature, Base64.DEFAULT);

        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initVerify(this.publicKey);
        sig.update(messageArray);

        return sig.verify(signArray);
    }

    /**
     * Encrypt the {@code plaintext} with AES algorithm.
     *
     * @return the AES encrypted bytes of {@code plaintext}
     */
    @NonNull
    public byte[] encryptBytes(@NonNull byte[] plaintext)
            throws IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        final Cipher cipher =
                Cipher.getInstance(AES_TRANSFORM);
        cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of input become 32, and exactly 16
        // bytes also become 32.
        return cipher.doFinal(plaintext);
    }

    /**
     * Encrypt the {@code plaintext} with AES algorithm, and encode them into Base64.
     *
     * @return the base64 data of the AES encrypted {@code plaintext}
     */
    @NonNull
    public String encryptToBase64(@NonNull String plaintext)
            throws GeneralSecurityException {
        byte[] encrypted = this.encryptBytes(plaintext.getBytes(UTF8));

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

}
