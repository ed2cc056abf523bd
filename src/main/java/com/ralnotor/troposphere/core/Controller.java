package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;

/** A module of the app over the activity's context; V is the type of the view it shows. */
public abstract class Controller<V extends View> extends ContextWrapper {

    /** What an asynchronous resource of a controller brought: its parsed value and its answer. */
    public static class AsyncState {
        /** A template's text, a JSON resource's object, or null when the request failed. */
        public Object value;
        public CacheResponse response;

        public Object value() {
            return value;
        }
    }

    protected final String TAG = getClass().getSimpleName();

    protected Controller(Context base) {
        super(base);
    }

    /** The tag of this controller's requests. */
    public Object getTag() {
        return TAG;
    }
}
