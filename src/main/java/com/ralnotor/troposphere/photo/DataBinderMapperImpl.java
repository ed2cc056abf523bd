/*
 * Maps the single layout photo_dialog_select_photo_source to its binding class and back. A view
 * whose root tag doesn't match that layout is refused with an exception.
 */
package com.ralnotor.troposphere.photo;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.photo.databinding.PhotoDialogSelectPhotoSourceBindingImpl;

/** This module's data-binding mapper: the photo source dialog layout. */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TAG = "layout/photo_dialog_select_photo_source_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Other layout ids return null so that other mappers can handle them.
        if (layoutId != R.layout.photo_dialog_select_photo_source) {
            return null;
        }
        // The root's tag must be the layout tag before binding.
        if (!TAG.equals(view.getTag())) {
            throw new IllegalArgumentException("The tag for photo_dialog_select_photo_source is invalid: " + view.getTag());
        }
        return new PhotoDialogSelectPhotoSourceBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The layout has no multi-root form.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // 0 means the tag is unknown.
        return TAG.equals(tag) ? R.layout.photo_dialog_select_photo_source : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
