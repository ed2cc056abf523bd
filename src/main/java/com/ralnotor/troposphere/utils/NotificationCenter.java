package com.ralnotor.troposphere.utils;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsonmap.JSONObject;

/**
 * App-wide messages by name. Observers are methods, bound by their @NotificationMethod names or
 * added by name; they are called on the main thread.
 */
public class NotificationCenter {
    private static final String TAG = "NotificationCenter";
    private static final List<Observer> observers = new ArrayList<>();
    private static Handler mainHandler;
    private static Object owner;

    /** A posted message: its name and its extra values (never null). */
    public static class AppMessage {
        public final String name;
        public final JSONObject extra;

        public AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra == null ? new JSONObject() : extra;
        }
    }

    private static class Observer {
        final Object target;
        final Method method;
        final Set<String> names;
        final Object owner = NotificationCenter.owner;

        Observer(Object target, Method method, Set<String> names) {
            this.target = target;
            this.method = method;
            this.names = names;
            method.setAccessible(true);
        }
    }

    /** Adds the target's @NotificationMethod methods, each for the names it gives. */
    public static void bind(Object target) {
        Set<Method> methods = new HashSet<>(Arrays.asList(target.getClass().getMethods()));
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            methods.addAll(Arrays.asList(c.getDeclaredMethods()));
        }
        for (Method method : methods) {
            NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
            if (annotation == null) {
                continue;
            }
            Set<String> names = new HashSet<>(Arrays.asList(annotation.value()));
            names.addAll(Arrays.asList(annotation.messages()));
            if (!names.isEmpty()) {
                add(new Observer(target, method, names));
            }
        }
    }

    /** Adds the target's method of that name, with one AppMessage argument, for one message ("*": all). */
    public static void addObserver(Object target, String name, String methodName) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0] == AppMessage.class) {
                    add(new Observer(target, method, new HashSet<>(Arrays.asList(name))));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + "(AppMessage) in " + target.getClass());
    }

    /** Removes every observer method of the target, and those bound while it was the owner. */
    public static void unbind(Object target) {
        synchronized (observers) {
            observers.removeIf(o -> o.target == target || o.owner == target);
        }
    }

    /** Binds made from now on belong to owner (null: to none), e.g. a controller's helpers to its navigation. */
    public static void setOwner(Object owner) {
        NotificationCenter.owner = owner;
    }

    private static void add(Observer observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public static void postNotification(String name) {
        postNotification(name, (JSONObject) null);
    }

    public static void postNotification(String name, JSONObject extra) {
        AppMessage message = new AppMessage(name, extra);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(message);
            return;
        }
        synchronized (NotificationCenter.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(() -> deliver(message));
    }

    /** Posts with extra values given as alternating names and values, or as one map. */
    @SuppressWarnings("unchecked")
    public static void postNotification(String name, Object... keyValues) {
        if (keyValues.length == 1 && keyValues[0] instanceof Map) {
            postNotification(name, new JSONObject((Map<String, ?>) keyValues[0]));
        } else {
            postNotification(name, new JSONObject(keyValues));
        }
    }

    private static void deliver(AppMessage message) {
        List<Observer> matching = new ArrayList<>();
        synchronized (observers) {
            for (Observer o : observers) {
                if (o.names.contains(message.name) || o.names.contains("*")) {
                    matching.add(o);
                }
            }
        }
        for (Observer o : matching) {
            try {
                if (o.method.getParameterTypes().length == 0) {
                    o.method.invoke(o.target);
                } else {
                    o.method.invoke(o.target, message);
                }
            } catch (Exception e) {
                TropoLogger.e(TAG, e.getCause() != null ? e.getCause() : e, "%s failed for %s", o.method, message.name);
            }
        }
    }
}
