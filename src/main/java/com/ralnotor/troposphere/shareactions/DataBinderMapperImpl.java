/*
 * Maps the share type dialog's layout id and root tag to ShareDialogSelectPhotoTypeBindingImpl, so
 * data binding can build that binding for an inflated view. Only that one layout is answered:
 * other layout ids give null and other tags give 0.
 */
package com.ralnotor.troposphere.shareactions;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.shareactions.databinding.ShareDialogSelectPhotoTypeBindingImpl;

/** This module's data-binding mapper: the share type dialog layout. */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TAG = "layout/share_dialog_select_photo_type_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.share_dialog_select_photo_type) {
            return null;
        }
        // The root must carry the tag this layout was built with; a view with another tag or no
        // tag throws instead of being bound.
        if (!TAG.equals(view.getTag())) {
            throw new IllegalArgumentException("The tag for share_dialog_select_photo_type is invalid: " + view.getTag());
        }
        return new ShareDialogSelectPhotoTypeBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The reverse of getDataBinder's tag check: the known tag maps back to the layout id, any
        // other tag to 0.
        return TAG.equals(tag) ? R.layout.share_dialog_select_photo_type : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
