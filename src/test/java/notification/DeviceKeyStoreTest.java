/*
 * Checks DeviceKeyStore against the process-local AndroidKeyStore provider: a saved key
 * round-trips trimmed, is stored only as Base64 ciphertext and is erased by a blank save, and
 * corrupted ciphertext reads as null.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = context.getSharedPreferences("bs29_secure_credentials", Context.MODE_PRIVATE);

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void savedKeyIsStoredEncryptedReadsBackTrimmedAndABlankSaveClearsIt() throws Exception {
        DeviceKeyStore.saveDeviceKey(context, "  key-4711  ");
        assertEquals("key-4711", DeviceKeyStore.readDeviceKey(context));
        // Decoding the Base64 and not finding the key text shows the value is encrypted, not
        // merely encoded.
        assertFalse(new String(Base64.decode(stored.getString("deviceKeyCipher", ""), Base64.NO_WRAP), "UTF-8").contains("key-4711"));

        DeviceKeyStore.saveDeviceKey(context, "   ");
        assertNull(DeviceKeyStore.readDeviceKey(context));
        // A blank save removes the cipher entry rather than storing an encrypted empty value.
        assertFalse(stored.contains("deviceKeyCipher"));
    }

    @Test
    public void tamperedCipherTextReadsNull() throws Exception {
        DeviceKeyStore.saveDeviceKey(context, "key-4711");
        byte[] cipherText = Base64.decode(stored.getString("deviceKeyCipher", ""), Base64.NO_WRAP);
        // Flipping the low bit of the first byte must make decryption fail, which readDeviceKey
        // reports as null instead of throwing.
        cipherText[0] ^= 1;
        stored.edit().putString("deviceKeyCipher", Base64.encodeToString(cipherText, Base64.NO_WRAP)).commit();

        assertNull(DeviceKeyStore.readDeviceKey(context));
    }
}
