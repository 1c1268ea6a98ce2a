package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.security.MessageDigest;

import p6.RootDetector;

/**
 * Security policy utility class.
 *
 * This class provides methods to perform security checks such as root detection
 * and signature hashing.
 */
public final class SecurityPolicy {

    /**
     * Checks if the device is rooted by searching for common root files, test build keys
     * and whether the `su` command can be started.
     *
     * @return `true` if the device is rooted, otherwise `false`.
     */
    private boolean isRooted() {
        try {
            var rooted = false;

            String tag;
            // Checks run cheapest first: build tags, then Superuser.apk, then su/busybox in each
            // path, and only then spawning su.
            if (((tag = Build.TAGS) != null) && tag.contains("test-keys")) {
                rooted = true;
            } else {
                final var paths = new String[]{ "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                        "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

                if (new File("/system/app/Superuser.apk").exists()) {
                    rooted = true;
                } else {
                    for (var path : paths) {
                        if (new File(path + "su").exists() || new File(path + "busybox").exists()) {
                            rooted = true;
                            break;
                        }
                    }
                }

                if (rooted == false) {
                    Process rp = null;

                    try {
                        // Starting the process at all counts as rooted. The process is destroyed
                        // at once and its output is never read.
                        rp = Runtime.getRuntime().exec("su");
                        rooted = true;
                    } catch (Exception e) {
                        Log.d("SecurityPolicy", e + "");
                    } finally {
                        if (rp != null) {
                            try {
                                rp.destroy();
                            } catch (Exception e) {
                                Log.d("SecurityPolicy", e + "");
                            }
                        }
                    }
                }
            }
            return rooted;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hook called before the root check; it does nothing.
     */
    private void onCheckStart() {
    }

    /**
     * Determines if the device is compromised by performing a root check and other security checks.
     *
     * @param context The application context used for accessing system services.
     * @return `true` if the device is considered compromised, otherwise `false`.
     */
    @SuppressLint("NotConstructor")
    public boolean isCompromised(final @NonNull Context context) {
        var compromised = new RootDetector(context).detect();

        onCheckStart();

        // Reports compromised only when RootDetector and isRooted() both find root.
        if (compromised == true) {
            compromised = isRooted();
        }

        return compromised;
    }

    /**
     * Retrieves the base64-encoded SHA-1 hash of the application's signature.
     *
     * @param context The application context used to access package information.
     * @return The base64-encoded SHA-1 hash of the app's signature, or an empty string if an error occurs.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public @NonNull String getSignatureHash(final @NonNull Context context) {
        try {
            final var pm = context.getPackageManager();
            final var pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signer is hashed.
            final var signature = pi.signatures[0];
            // "SHA" selects SHA-1, so the 20-byte digest encodes to 28 Base64 characters.
            final var md = MessageDigest.getInstance("SHA");

            md.update(signature.toByteArray());

            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string means the hash could not be computed.
        return "";
    }
}
