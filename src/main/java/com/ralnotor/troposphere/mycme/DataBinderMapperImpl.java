/*
 * Answers the data binding runtime's lookups for this package: binders by layout id, layout ids by
 * tag, and property names by id. Its own layout tables get no entries, so these lookups return
 * null or 0 for every input. The property-name table mirrors the ids in BR. collectDependencies
 * lists the mappers of the library and feature modules, and those cover the other modules'
 * layouts.
 */
package com.ralnotor.troposphere.mycme;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Built with capacity 0 and never filled here, so get returns the default 0 for every key.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Each layout id maps to 0, so the tag check below is skipped and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // An empty or null array returns null before views[0] is read, so there is no index error.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag yields 0, and so does any tag missing from the empty map.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 6 give their BR names; any other id gives null, because SparseArray.get returns
    // null for a missing key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 12 matches the twelve mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(12);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.actionbar.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.haymarketheaderview.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.html.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.modaltropo.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.photo.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.shareactions.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustries.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustrieslogin.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.thoughtindustriesstore.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.tropo.DataBinderMapperImpl());
    return result;
  }

  private static class InnerLayoutIdLookup {
    /**
     * Filled with no entries, so getLayoutId resolves no tag to a nonzero id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }

  private static class InnerBrLookup {
    /**
     * The keys must stay equal to the constants in BR, because convertBrIdToString turns those ids
     * back into names.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "controller");
      sKeys.put(2, "dismissListener");
      sKeys.put(3, "env");
      sKeys.put(4, "handler");
      sKeys.put(5, "section");
      sKeys.put(6, "url");
    }
  }
}
