package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;
import com.ralnotor.troposphere.mycmebank.MyCmeBankController;

import java.util.List;

/** The app's controllers, created by the navigation at start in this order. */
public class ControllerRegistry {
    public static final List<Class<? extends BaseController<?>>> CONTROLLERS = List.of(
            HaymarketHeaderViewController.class,
            MyCmeCertificateController.class,
            MyCmeBankController.class);
}
