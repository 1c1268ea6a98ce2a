/*
 * Creates an r6.c_2 for the context and registers a listener before calling g with the key string.
 * The listener either hands the title and target to c or opens the store page for a fixed package.
 */
package app.util;

import android.content.Context;

public class NavigationLauncher {
    public static void startNavigation(Context context, String title, String targetX, String targetY) {
        r6.c_2 tMapNavigator = new r6.c_2(context);

        tMapNavigator.f(new r6.c_2.b_2() {
            @Override
            public void a(String reason) {
                //Don't open tmap problem initiating tmap
            }

            @Override
            public void b() {
                if (tMapNavigator.e()) {
                    // Float.parseFloat throws NumberFormatException for non-numeric coordinates
                    // and NullPointerException for null ones, and nothing here catches either.
                    tMapNavigator.c(title, Float.parseFloat(targetX), Float.parseFloat(targetY));
                } else {
                    AppUtils.openStore(context, "com.skt.tmap.ku");
                }
            }
        });

        tMapNavigator.g("YOUR_TMAP_API_KEY");
    }
}
