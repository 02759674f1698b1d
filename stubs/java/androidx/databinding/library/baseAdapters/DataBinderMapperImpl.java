// Stand-in for the data-binding runtime's base adapters mapper: no layouts, no dependencies.
package androidx.databinding.library.baseAdapters;

public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
}
