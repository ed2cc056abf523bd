/*
 * Maps the single layout haymarket_basement_menu_header_view to its binding class and back. Views
 * are checked by their root tag, and other layout ids get null.
 */
package com.ralnotor.troposphere.haymarketheaderview;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.haymarketheaderview.databinding.HaymarketBasementMenuHeaderViewBindingImpl;

/** This module's data-binding mapper: the basement menu header layout. */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TAG = "layout/haymarket_basement_menu_header_view_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Other layouts are left to other mappers by returning null.
        if (layoutId != R.layout.haymarket_basement_menu_header_view) {
            return null;
        }
        // A root whose tag isn't the expected layout tag is rejected, not bound.
        if (!TAG.equals(view.getTag())) {
            throw new IllegalArgumentException("The tag for haymarket_basement_menu_header_view is invalid: " + view.getTag());
        }
        return new HaymarketBasementMenuHeaderViewBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The layout has no multi-root form, so there is never a binding for a view array.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // 0 means an unknown tag.
        return TAG.equals(tag) ? R.layout.haymarket_basement_menu_header_view : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
