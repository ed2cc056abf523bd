package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;

/** A part of a controller with its own notification methods (bound on creation). */
public class ControllerDelegate<T extends BaseController<?>> {
    public final T controller;
    public final NavigationManager manager;
    public final TroposphereActivity activity;

    public ControllerDelegate(T controller) {
        this.controller = controller;
        this.manager = controller.manager;
        this.activity = controller.getActivity();
        NotificationCenter.bind(this);
    }
}
