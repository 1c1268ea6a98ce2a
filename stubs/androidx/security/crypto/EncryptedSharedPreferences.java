/*
 * String values are sealed with AES-GCM under the alias's master key, but preference names are
 * stored in plain text, unlike the library, which also encrypts each name with AES-SIV.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for AndroidX security-crypto's encrypted SharedPreferences (an AAR): the named
 * preferences file, whose string values are stored AES-GCM encrypted under the master key.
 */
public final class EncryptedSharedPreferences implements SharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private final SharedPreferences file;
    private final SecretKey key;

    private EncryptedSharedPreferences(SharedPreferences file, SecretKey key) {
        this.file = file;
        this.key = key;
    }

    /**
     * The keyScheme and valueScheme arguments are ignored in this stub, whereas the library builds
     * its keysets from the schemes passed.
     */
    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
                                           PrefKeyEncryptionScheme keyScheme,
                                           PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException {
        SecretKey key = MasterKeys.key(masterKeyAlias);
        if (key == null) {
            throw new GeneralSecurityException("no master key " + masterKeyAlias);
        }
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), key);
    }

    private String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public String getString(String name, String defValue) {
        String stored = file.getString(name, null);
        return stored == null ? defValue : decrypt(stored);
    }

    @Override
    public Editor edit() {
        final Editor editor = file.edit();
        return new Editor() {
            @Override
            public Editor putString(String name, String value) {
                if (value == null) {
                    editor.remove(name);
                } else {
                    editor.putString(name, encrypt(value));
                }
                return this;
            }

            // Only string values can be written in this stub: putStringSet, putInt, putLong,
            // putFloat and putBoolean throw, unlike the library, which encrypts values of every
            // preference type.
            @Override
            public Editor putStringSet(String name, Set<String> values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putInt(String name, int value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putLong(String name, long value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putFloat(String name, float value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor putBoolean(String name, boolean value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Editor remove(String name) {
                editor.remove(name);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        };
    }

    /**
     * In this stub getAll, the non-string getters and listener registration all throw, whereas the
     * library supports them.
     */
    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(String name, int defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLong(String name, long defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(String name, float defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(String name) {
        return file.contains(name);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }
}
