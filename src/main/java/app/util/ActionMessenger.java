package app.util;

import android.content.Context;

import com.alrazo.ticket.android.R;

public class ActionMessenger {
    /**
     * The content always carries action_link and action_web_link. An app button and a web button
     * are added only when their link is non-null and non-empty.
     */
    public static void show(Context callContext, String action_id, String action_title, String action_text, String action_link, String action_web_link, String actionPackageName) {
        e6.c_2.a_2 content = e6.c_2.c(e6.b_2.a(action_id, action_text,
                e6.d_2.a()
                        .f(action_link)
                        .g(action_link)
                        .h(action_web_link)
                        .e())
                .h(action_title)
                .g()
        );

        if(action_link != null && !action_link.isEmpty()) {
            content.a(new e6.a_2(callContext.getText(R.string.view_on_the_app).toString(),
                    e6.d_2.a()
                            .f(action_link)
                            .g(action_link)
                            .e()));
        }

        if(action_web_link != null && !action_web_link.isEmpty()) {
            content.a(new e6.a_2(callContext.getText(R.string.view_on_the_web).toString(),
                    e6.d_2.a()
                            .i(action_web_link)
                            .h(action_web_link)
                            .e()));
        }

        e6.c_2 actionContent = content.b();

        c6.b_2 messenger = c6.b_2.b();
        // When messenger.d is false and a package name is given, the store page opens instead of
        // sending. With a null package name, sending is tried anyway.
        if(!messenger.d(callContext) && actionPackageName != null) {
            AppUtils.openStore(callContext, actionPackageName);
        } else {
            // Both callbacks are empty, so the caller never learns whether sending worked.
            messenger.h(callContext, actionContent, null, new g6.a_2<c6.a_2>() {
                @Override
                public void e(c6.a_2 response) {
                }

                @Override
                public void c(f6.c_2 errorResponse) {
                }
            });
        }
    }
}
