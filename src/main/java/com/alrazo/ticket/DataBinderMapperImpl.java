/*
 * Maps layout resource ids to their data-binding classes so the data-binding library can create a
 * binding for an inflated view. A static SparseIntArray turns the two known layout ids into local
 * constants, and getDataBinder switches on that constant. collectMappers adds the base adapters
 * mapper so the library also searches its bindings.
 */
package com.alrazo.ticket;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import com.alrazo.ticket.android.R;
import com.alrazo.ticket.databinding.ActivityAlrazoLoadingBinding;
import com.alrazo.ticket.databinding.ActivityAlrazoMainBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ACTIVITYALRAZOLOADING = 1;
    private static final int LAYOUT_ACTIVITYALRAZOMAIN = 2;
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_alrazo_loading, LAYOUT_ACTIVITYALRAZOLOADING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_alrazo_main, LAYOUT_ACTIVITYALRAZOMAIN);
    }

    @Override
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        // For an unknown layout id, SparseIntArray.get returns 0, which matches no case, so the
        // method returns null.
        switch (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId)) {
            case LAYOUT_ACTIVITYALRAZOLOADING:
                return new ActivityAlrazoLoadingBinding(view);
            case LAYOUT_ACTIVITYALRAZOMAIN:
                return new ActivityAlrazoMainBinding(view);
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectMappers() {
        List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
