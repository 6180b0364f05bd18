/*
 * Keeps one device key string on the device in encrypted form. saveDeviceKey encrypts it with an
 * AES key held in the Android keystore under a fixed alias and stores the Base64 ciphertext and IV
 * in private shared preferences. readDeviceKey reverses this, and clearDeviceKey deletes both
 * stored values. All three public methods synchronize on the class, so a read never overlaps a
 * save or a clear.
 */
package notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class DeviceKeyStore {
    private static final String ALIAS = "bs29_ticket_device_key_v1";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PREFERENCES = "bs29_secure_credentials";
    private static final String KEY_CIPHER = "deviceKeyCipher";
    private static final String KEY_IV = "deviceKeyIv";

    /**
     * Removes only the stored ciphertext and IV; the keystore key stays and is reused by the next
     * save.
     */
    public static synchronized void clearDeviceKey(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CIPHER)
            .remove(KEY_IV)
            .apply();
    }

    private static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, 
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The keystore must be loaded before use, and the Android keystore takes no stream or
        // password, hence null.
        store.load(null);

        Key key = store.getKey(ALIAS, null);
        // A key that already exists under the alias is reused, so values saved earlier can still
        // be decrypted.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // Randomized encryption makes the keystore pick a fresh IV for each encryption, so the IV
        // has to be read back from the cipher and stored beside the ciphertext.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    public static synchronized String readDeviceKey(Context context) {
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String ciphertext = preferences.getString(KEY_CIPHER, null);
            String ivBase64 = preferences.getString(KEY_IV, null);
            // Decryption needs both parts; if either is missing or empty, there is nothing to
            // read.
            if (ciphertext == null || ciphertext.isEmpty() || ivBase64 == null || ivBase64.isEmpty()) {
                return null;
            }

            KeyStore store = KeyStore.getInstance(ANDROID_KEY_STORE);
            store.load(null);
            Key key = store.getKey(ALIAS, null);
            // Without the keystore key the stored ciphertext cannot be decrypted, so the method
            // reports that there is no key.
            if (!(key instanceof SecretKey)) {
                return null;
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption uses a 128-bit tag; altered ciphertext or a mismatched IV makes doFinal
            // fail, and the catch below turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) key, new GCMParameterSpec(128, Base64.decode(ivBase64, Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void saveDeviceKey(Context context, String key) throws IOException, InvalidAlgorithmParameterException, 
        InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, 
        UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null or blank key clears the stored values instead of saving. Other keys are saved
        // trimmed, so "  abc " is stored and later read back as "abc".
        if (key == null || key.trim().isEmpty()) {
            clearDeviceKey(context);
        } else {
            SecretKey secretKey = getOrCreateKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(key.trim().getBytes(StandardCharsets.UTF_8));
            
            context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CIPHER, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
        }
    }
}
