/*
 * Lists every controller class of this app, which the navigation creates at start in this order.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.accountdeletion.AccountDeletionController;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.controllers.HaymarketHeaderViewController;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;
import com.ralnotor.troposphere.core.controllers.MyCmeCourseController;
import com.ralnotor.troposphere.core.controllers.PushInboxController;
import com.ralnotor.troposphere.googleads.GoogleAdsController;
import com.ralnotor.troposphere.mycmebank.MyCmeBankController;
import com.ralnotor.troposphere.oracleappmeasurement.OracleAppMeasurementController;
import com.ralnotor.troposphere.photo.PhotoController;
import com.ralnotor.troposphere.reviewprompt.ReviewPromptController;
import com.ralnotor.troposphere.shareactions.ShareActionsController;
import com.ralnotor.troposphere.thoughtindustries.ThoughtIndustriesController;
import com.ralnotor.troposphere.thoughtindustrieslogin.ThoughtIndustriesLoginController;
import com.ralnotor.troposphere.thoughtindustriesstore.ThoughtIndustriesStoreController;

import java.util.List;

/** The app's controllers, created by the navigation at start in this order. */
public class ControllerRegistry {
    /**
     * List.of makes the list unmodifiable and rejects null entries, so adding or removing a
     * controller means editing this declaration. Moving an entry changes when that controller is
     * created relative to the others.
     */
    public static final List<Class<? extends BaseController>> CONTROLLERS = List.of(
            HaymarketHeaderViewController.class,
            PushInboxController.class,
            MyCmeCourseController.class,
            MyCmeCertificateController.class,
            MyCmeBankController.class,
            PhotoController.class,
            ShareActionsController.class,
            AccountDeletionController.class,
            OracleAppMeasurementController.class,
            ReviewPromptController.class,
            GoogleAdsController.class,
            ThoughtIndustriesController.class,
            ThoughtIndustriesLoginController.class,
            ThoughtIndustriesStoreController.class);
}
