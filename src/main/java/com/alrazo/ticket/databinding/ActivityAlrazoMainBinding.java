/*
 * Main layout binding that looks up the container and WebView by id once, from the root view.
 */
package com.alrazo.ticket.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.alrazo.ticket.android.R;

/**
 * activity_alrazo_main 레이아웃 바인딩
 */
public class ActivityAlrazoMainBinding extends ViewDataBinding {
    public final FrameLayout container;
    public final WebView webView;

    public ActivityAlrazoMainBinding(View root) {
        super(root);
        // If the layout lacks either id, the matching field stays null.
        container = root.findViewById(R.id.container);
        webView = root.findViewById(R.id.webView);
    }
}
