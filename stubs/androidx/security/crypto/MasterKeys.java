package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for AndroidX security-crypto's master key helper (an AAR). The Android Keystore it
 * uses is missing under Robolectric, so the AES-256 key of each alias is kept for the process.
 */
public final class MasterKeys {
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "_master_key_", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    private static final Map<String, SecretKey> keys = new HashMap<>();

    /** Makes the key for the spec's alias if there is none yet and returns the alias. */
    public static synchronized String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException {
        String alias = spec.getKeystoreAlias();
        if (!keys.containsKey(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(spec.getKeySize());
            keys.put(alias, generator.generateKey());
        }
        return alias;
    }

    static synchronized SecretKey key(String alias) {
        return keys.get(alias);
    }
}
