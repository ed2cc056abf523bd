package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/** Answers the action URLs of a module name that no controller has. */
public interface ActionHandler {
    void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener);
}
