/*
 * Binding for the loading layout; it only passes the root view on and holds no views.
 */
package com.alrazo.ticket.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * activity_alrazo_loading 레이아웃 바인딩
 */
public class ActivityAlrazoLoadingBinding extends ViewDataBinding {
    public ActivityAlrazoLoadingBinding(View root) {
        super(root);
    }
}
