package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for AndroidX data binding's DataBindingUtil (an AAR): sets the layout, then asks the
 * module's mapper, and the mappers it hands on, for the layout's binding.
 */
public class DataBindingUtil {
    private static final DataBinderMapper mapper = new com.alrazo.ticket.DataBinderMapperImpl();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (T) bind(mapper, root, layoutId);
    }

    private static ViewDataBinding bind(DataBinderMapper from, View root, int layoutId) {
        ViewDataBinding binding = from.getDataBinder(root, layoutId);
        for (DataBinderMapper next : from.collectMappers()) {
            if (binding == null) {
                binding = bind(next, root, layoutId);
            }
        }
        return binding;
    }
}
