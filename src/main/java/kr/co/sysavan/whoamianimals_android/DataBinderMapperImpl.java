/*
 * Data binding mapper that declares no bindings of its own. collectDependencies returns a
 * one-element list with the base adapters mapper, so binding lookups go to that mapper.
 */
package kr.co.sysavan.whoamianimals_android;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
    @Override
    public List<androidx.databinding.DataBinderMapper> collectDependencies() {
        ArrayList<androidx.databinding.DataBinderMapper> result = new ArrayList<androidx.databinding.DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static final android.util.SparseIntArray emptyIntMap = new android.util.SparseIntArray(0);
}
