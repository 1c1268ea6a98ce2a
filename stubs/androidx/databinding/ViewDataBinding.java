package androidx.databinding;

import android.view.View;

/** Stand-in for AndroidX data binding's ViewDataBinding (an AAR): a layout's root and owner. */
public abstract class ViewDataBinding {
    private final View root;
    private Object lifecycleOwner;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public Object getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(Object lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
