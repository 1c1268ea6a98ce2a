package com.alrazo.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Test
    public void firstLaunchShowsThePermissionGuide() {
        Robolectric.buildActivity(LoadingActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(PermissionDialog.class, dialog.getClass());
        assertTrue(dialog.isShowing());
    }
}
