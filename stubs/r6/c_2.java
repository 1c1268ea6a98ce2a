package r6;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the TMap navigation SDK (not served, and needs SK's key server). Its API-key check
 * is a licence check: here it always refuses, so no route is started.
 */
public class c_2 {
    private static final String TMAP_PACKAGE = "com.skt.tmap.ku";

    public interface b_2 {
        void a(String reason);

        void b();
    }

    private final Context context;
    private b_2 listener;

    public c_2(Context context) {
        this.context = context;
    }

    public void f(b_2 listener) {
        this.listener = listener;
    }

    /** Checks the API key: always refused. */
    public void g(String apiKey) {
        listener.a("API key not authorized");
    }

    public boolean e() {
        return context.getPackageManager().getLaunchIntentForPackage(TMAP_PACKAGE) != null;
    }

    public void c(String title, float x, float y) {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(TMAP_PACKAGE));
    }
}
