/*
 * detect checks the listed packages first, then the listed su paths, and returns true at the first
 * hit.
 */
package p6;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Stand-in for the outside root-detection library (not served): finds a known root-manager
 * package installed, or an su binary in the usual system paths.
 */
public class RootDetector {
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser", "com.yellowes.su"
    };
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su"
    };

    private final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean detect() {
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
