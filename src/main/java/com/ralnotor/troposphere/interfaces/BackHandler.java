package com.ralnotor.troposphere.interfaces;

/** Takes the back press while a modal is shown. */
public interface BackHandler {
    void backPressed();
}
