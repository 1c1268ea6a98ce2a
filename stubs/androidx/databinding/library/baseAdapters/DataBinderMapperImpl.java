package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/** Stand-in for data binding's baseAdapters mapper (an AAR): it binds no layout of its own. */
public class DataBinderMapperImpl extends DataBinderMapper {
}
