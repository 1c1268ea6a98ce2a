/*
 * Stores string settings such as country, language, device ID, push token, user ID and flags, all
 * through putString and getString. On API 23 and later these go straight to
 * EncryptedSharedPreferences with a master key. Below that, each value is encrypted in this class
 * with an AES key that the constructor loads from, or creates in, a separate preferences file. The
 * constructor must succeed for reads and writes to reach storage. The getters for country,
 * language and device ID fill a missing value from the system on first call, store it, and then
 * read it back.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * From API 23, values go through EncryptedSharedPreferences. Below that, each value is AES-GCM
 * encrypted here and stored as Base64 in "secure_prefs".
 */
public class SecurePreferences {
    private SharedPreferences prefs; //wrapped stock shared prefs
    /**
     * Set only below API 23; on later versions it stays null and is not used.
     */
    private SecretKey secretKey;
    private Context context;

    @SuppressWarnings("deprecation")
    public SecurePreferences(Context context) {
        this.context = context;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prefs = EncryptedSharedPreferences.create(
                        "secure_prefs",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } else {
                prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
                // The key is made once and kept in its own file, so a later instance reads the
                // values that an earlier one wrote.
                SharedPreferences keyPrefs = context.getSharedPreferences("secure_prefs_key", Context.MODE_PRIVATE);
                String storedKey = keyPrefs.getString("key", null);
                if (storedKey == null) {
                    secretKey = generateKey();
                    // commit writes synchronously, so the key is on disk before any value
                    // encrypted with it can be saved through apply.
                    keyPrefs.edit().putString("key", Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT)).commit();
                } else {
                    secretKey = new SecretKeySpec(Base64.decode(storedKey, Base64.DEFAULT), "AES");
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            // After these failures prefs stays null. getString then returns defValue and
            // putString only logs.
            Log.e("SecurePreferenceManager", "" + e);
        } catch (Exception e) {
            // Any other exception, unlike the security and I/O ones above, makes construction
            // fail.
            throw new RuntimeException(e);
        }
    }

    private String decrypt(byte[] input, SecretKey key)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The input layout is a 12-byte IV followed by the ciphertext and a 128-bit tag. The tag
        // is checked in doFinal, so altered data or a wrong key throws instead of returning text.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, input, 0, 12));
        byte[] decodedValue = c.doFinal(input, 12, input.length - 12);
        return new String(decodedValue, "UTF-8");
    }

    private byte[] encrypt(String input, SecretKey key)
            throws UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // With no parameters given, the cipher generates a fresh IV for each call, and decrypt
        // assumes that IV is 12 bytes long.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        byte[] encodedBytes = c.doFinal(input.getBytes("UTF-8"));
        // The result is the IV followed by the ciphertext with its tag; for "abc" that is 12 + 3 +
        // 16 = 31 bytes.
        byte[] combined = new byte[iv.length + encodedBytes.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encodedBytes, 0, combined, iv.length, encodedBytes.length);
        return combined;
    }

    private SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256, new SecureRandom());
        return keyGen.generateKey();
    }

    public String getString(String key, String defValue) {
        try {
            String value = prefs.getString(key, defValue);
            // When the key is missing, defValue itself reaches decrypt. A default such as ""
            // decodes to an empty array, the GCM spec rejects it, and the catch returns defValue,
            // so defaults still come back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && value != null) {
                value = decrypt(Base64.decode(value, Base64.DEFAULT), secretKey);
            }
            return value;
        } catch (Exception e) {
            Log.e("SecurePreferenceManager", "Error getting value", e);
            return defValue;
        }
    }

    public String getCountry() {
        String country = getString("country", "");
        // An empty stored country is filled from the first system locale. If that locale has no
        // country, the empty value is stored and the lookup repeats on every call.
        if (country.isEmpty()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                country = context.getResources().getConfiguration().locale.getCountry();
            }

            setCountry(country);
        }
        // Reading back instead of returning the local value means a failed write gives "" instead
        // of the locale's country.
        return getString("country", "");
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getDeviceId() {
        String deviceID = getString("deviceID", "");
        if (deviceID.isEmpty()) {
            // Without READ_PHONE_STATE the method returns "" and stores nothing, on every API
            // level, including the ANDROID_ID path.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // On older versions the ID comes from TelephonyManager; a null result, or a
                    // missing service, leads to putString with null.
                    deviceID = tm.getDeviceId();
                } else {
                    deviceID = null;
                }
            }
            // Below API 23, a null deviceID makes encrypt throw, which putString only logs, so the
            // read below returns "".
            putString("deviceID", deviceID);
        }
        return getString("deviceID", "");
    }
    public String getDeviceInfoJson() {
            JSONObject object=new JSONObject();
            try
            {
                // JSONObject.put with a null value removes the key, so a missing version name
                // leaves appVersion out of the JSON.
                object.put("appVersion", AppUtils.getVersionName(context));
                object.put("deviceId", getDeviceId());
                object.put("manufacturer", Build.MANUFACTURER);
                object.put("deviceToken", getDeviceToken()); // 기기 푸쉬 토큰
                return object.toString();
            }

            catch (JSONException e)
            {
                e.printStackTrace();
                // Null is returned only if a put throws JSONException.
                return null;
            }

    }
    public String getDeviceToken()
    {
        return getString("deviceToken", "");
    }
    public String getLanguage() {
        String language = getString("language", "");
        if (language.isEmpty()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                language = context.getResources().getConfiguration().locale.getLanguage();
            }

            setLanguage(language);
        }
        // Unlike getCountry, the default here is null.
        return getString("language", null);
    }

    public String getUserId() {
        return getString("userID", "");
    }

    public String getAutoLogin() {
        return getString("autoLogin", "false");
    }

    public boolean isFirstExecuted() {
        // Stored text other than "true", in any letter case, reads as false, while a missing key
        // or a failed read yields the default "true".
        return Boolean.parseBoolean(getString("isFirstExecuted", "true"));
    }

    public boolean isPushEnabled() {
        return Boolean.parseBoolean(getString("push", "false"));
    }

    public void putString(String key, String value) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 the stored form is Base64 of the IV plus ciphertext, which
                // getString decodes and decrypts. apply writes in the background.
                value = Base64.encodeToString(encrypt(value, secretKey), Base64.DEFAULT);
            }
            prefs.edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.e("SecurePreferenceManager", "Error setting value", e);
        }
    }

    public void setAutoLogin(boolean isAutoLogin) {
        putString("autoLogin", Boolean.toString(isAutoLogin));
    }

    public void setCountry(String country) {
        putString("country", country);
    }

    public void setDeviceToken(String deviceToken) {
        putString("deviceToken", deviceToken);
    }

    public void markFirstExecuted() {
        // Stored as the text "false", which flips isFirstExecuted for later reads.
        putString("isFirstExecuted", Boolean.toString(false));
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    public void setPushEnabled(boolean isPushEnabled) {
        putString("push", Boolean.toString(isPushEnabled));
    }

    public void setUserId(String userID) {
        putString("userID", userID);
    }
}
