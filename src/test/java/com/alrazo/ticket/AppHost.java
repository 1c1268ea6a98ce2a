package com.alrazo.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import versionserver.VersionServer;

/** Test host: the version server on 127.0.0.1, the app pointed at it, and waiting for work. */
public final class AppHost {
    /** The signing certificate whose hash stubs/versionserver/versions.json registers. */
    public static final String SIGNATURE_HEX = "416c72617a6f446576";

    public static VersionServer serve(Path dataFile) throws Exception {
        VersionServer server = new VersionServer(0, dataFile);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("host", "127.0.0.1:" + server.port()).commit();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(SIGNATURE_HEX)};
        return server;
    }

    /** A data file with one released Android version. */
    public static Path versions(String version, String forced, String hashKey) throws Exception {
        Path file = Files.createTempFile("versions", ".json");
        Files.writeString(file, "{\"hashKeys\":[\"" + hashKey + "\"],\"versions\":[{\"id\":\"1\",\"serverType\":\"real\","
                + "\"appType\":\"Android\",\"appVersion\":\"" + version + "\",\"appDescription\":\"\",\"appUpdate\":\""
                + forced + "\",\"appDestroy\":\"false\",\"appTestApp\":\"false\",\"appReleaseDate\":\"\","
                + "\"createTime\":\"\",\"createId\":\"\",\"updateTime\":\"\",\"updateName\":\"\"}]}");
        return file;
    }

    /** Runs the main looper until the condition holds, waiting for background threads (5 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
