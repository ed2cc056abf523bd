package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;

/** A controller of the navigation drawer's header: its view is made when the controller starts. */
public class BrandHeaderViewController extends BaseController<View> {

    public BrandHeaderViewController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        createView();
    }
}
