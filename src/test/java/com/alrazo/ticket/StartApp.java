/*
 * Drives the app as a user would and prints each screen and dialog in the order they appear. Each
 * pass of the loop handles one event, in priority order. An unanswered permission request is
 * granted first. Otherwise a newly shown dialog gets its positive or OK button tapped, or else a
 * queued activity start is followed, replacing the current screen only when it belongs to this
 * app. With nothing pending it waits for a new dialog or start, and it ends when that wait reports
 * nothing or a start leads outside the app.
 */
package com.alrazo.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alrazo.ticket.android.R;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import versionserver.VersionServer;

/**
 * Starts the app as a user opens it and prints each screen and dialog, answering each with its
 * first button and allowing what is asked, until nothing more happens.
 * mvn -q test -Dtest=StartApp [-Dactivity=com.alrazo.ticket.activity.AlrazoLoadingActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        VersionServer server = AppHost.serve(Paths.get("stubs/versionserver/versions.json"));
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        // An absent or empty -Dactivity uses the launcher intent, as tapping the icon would;
        // otherwise an explicit intent for the named class is built.
        Intent intent = name == null || name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        Activity activity = start(intent);
        // The request and dialog already answered are compared by identity, so each is handled
        // once although the shadow keeps returning the latest one.
        Object handled = null;
        Dialog clicked = null;
        while (true) {
            ShadowActivity screen = shadowOf(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent next;
            if (screen.getLastRequestedPermission() != null && screen.getLastRequestedPermission() != handled) {
                handled = screen.getLastRequestedPermission();
                String[] asked = screen.getLastRequestedPermission().requestedPermissions;
                System.out.println("  asks for " + Arrays.toString(asked) + ": the user allows");
                shadowOf(app).grantPermissions(asked);
                int[] results = new int[asked.length];
                // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED,
                // so every asked permission is reported as allowed, matching the grant above.
                activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, asked, results);
            } else if (dialog != null && dialog.isShowing() && dialog != clicked) {
                clicked = dialog;
                print(dialog);
                // Platform alert dialogs are answered with their positive button; any other dialog
                // must hold a view with id btn_ok.
                Button button = dialog instanceof AlertDialog
                        ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        : (Button) dialog.findViewById(R.id.btn_ok);
                System.out.println("  the user taps \"" + button.getText() + "\"");
                button.performClick();
            } else if ((next = screen.getNextStartedActivity()) != null) {
                // A permission request also appears as a started activity with this action. Taking
                // it off the queue is all that is needed, because the first branch answers the
                // request itself.
                if (next.getAction() != null && next.getAction().endsWith(".REQUEST_PERMISSIONS")) {
                    continue;
                } else if (app.getPackageName().equals(next.getComponent() == null ? null : next.getComponent().getPackageName())) {
                    activity = start(next);
                } else if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction())) {
                    System.out.println("Opens the app's settings: the user allows the phone permission and comes back");
                    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
                    // Coming back from settings is delivered as a cancelled result for that
                    // intent, after the phone permission has been granted.
                    screen.receiveResult(next, Activity.RESULT_CANCELED, null);
                } else {
                    System.out.println("Opens " + next);
                    break;
                }
            } else if (!AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)) {
                System.out.println(activity.isFinishing() ? "The screen closed." : "Nothing more happens.");
                break;
            }
        }
        server.stop();
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, so the printed views
        // are those a user would see.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Screen " + type.getSimpleName() + (intent.getData() != null ? " for " + intent.getData() : ""));
        printViews(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            System.out.println("Dialog \"" + shadowOf((AlertDialog) dialog).getTitle() + "\": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        } else {
            System.out.println("Dialog " + dialog.getClass().getSimpleName());
        }
        printViews(dialog.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only app resource ids are printed, because their top byte is 0x7f. For example,
        // 0x7f0a0012 >>> 24 is 0x7f, while the platform id 0x01020002 gives 0x01, and NO_ID (-1)
        // fails the first test.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String text = view instanceof WebView ? " loads " + ((WebView) view).getUrl()
                    : view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
