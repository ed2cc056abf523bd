/*
 * Builds the module config object of type M through reflection before init(), so subclasses can
 * read mod there. fillModule finds M in the generic superclass chain, creates M through its
 * no-argument constructor, fills it with fillConfigFields and only then publishes it. Subclasses
 * must fix M to a concrete class.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A controller whose module config is read into an object of type M (its Config* annotated
 * fields), available as mod before init().
 */
public abstract class ModController<V extends View, M> extends BaseController<V> {
    public M mod;

    protected ModController(NavigationManager manager) {
        super(manager);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fillModule() throws Exception {
        // Walks up the superclass chain to the ModController<V, M> declaration. For A extends B
        // and B extends ModController<TextView, Mod>, A's superclass B is a plain Class, and B's
        // generic superclass matches.
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != ModController.class) {
            type = ((Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type)).getGenericSuperclass();
        }
        // Index 1 is M (index 0 is V). The cast to Class fails if M reaches here as a type
        // variable.
        Class<M> modClass = (Class<M>) ((ParameterizedType) type).getActualTypeArguments()[1];
        // M needs a no-argument constructor, private ones included through setAccessible.
        Constructor<M> constructor = modClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        M module = constructor.newInstance();
        fillConfigFields(module);
        // Assigned last, so a throw while filling leaves mod as it was.
        mod = module;
    }
}
