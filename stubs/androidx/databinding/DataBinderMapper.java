package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/** Stand-in for AndroidX data binding's DataBinderMapper (an AAR): layout id to binding. */
public abstract class DataBinderMapper {
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        return null;
    }

    public List<DataBinderMapper> collectMappers() {
        return Collections.emptyList();
    }
}
