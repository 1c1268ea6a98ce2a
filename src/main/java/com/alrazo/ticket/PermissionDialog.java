/*
 * Builds a non-cancelable permission dialog with a transparent window background from its layout,
 * and hands the ok button's clicks to the caller's listener.
 */
package com.alrazo.ticket;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alrazo.ticket.android.R;

public class PermissionDialog extends Dialog  {

  public PermissionDialog(AppCompatActivity context,
                          View.OnClickListener onConfirmCallback)
  {
    super(context, R.style.PermissionDialog);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(R.layout.permission_dialog);
    // Back and outside touches cannot close it, so the caller's listener must dismiss it.
    setCancelable(false);

    findViewById(R.id.btn_ok).setOnClickListener(onConfirmCallback);

  }

}
