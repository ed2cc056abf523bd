/*
 * Walks a target object's class chain and fills each field that carries one of six config
 * annotations from the controller's module config, at the address getAddress builds
 * ("modules.<module>.<path>"). A struct field gets a newly built object, which is filled the same
 * way before it is set on the field. A missing required value throws IllegalStateException and
 * stops the fill midway, while a missing optional one leaves the field as it was.
 * BaseController.setUp runs this before fillModule and init, so both already see the filled
 * fields.
 */
package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.interfaces.ConfigUrl;
import com.ralnotor.troposphere.utils.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/** Fills the Config* annotated fields of an object from its controller's module config. */
final class ConfigFields {
    private ConfigFields() {
    }

    static void fill(Object target, BaseController<?> controller) throws Exception {
        // The walk stops at BaseController and at Object, so fields declared there or above are
        // never read. Fields of every subclass level, private ones included, are visited.
        for (Class<?> c = target.getClass(); c != null && c != BaseController.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fill(target, field, controller);
            }
        }
    }

    private static void fill(Object target, Field field, BaseController<?> controller) throws Exception {
        // This is applied to every field, annotated or not, so that private fields can be set.
        field.setAccessible(true);
        ConfigString string = field.getAnnotation(ConfigString.class);
        ConfigUrl url = field.getAnnotation(ConfigUrl.class);
        ConfigInteger integer = field.getAnnotation(ConfigInteger.class);
        ConfigJSON json = field.getAnnotation(ConfigJSON.class);
        ConfigArray array = field.getAnnotation(ConfigArray.class);
        ConfigStruct struct = field.getAnnotation(ConfigStruct.class);
        // Only the first annotation in this order counts when a field carries several.
        if (string != null) {
            String address = controller.getAddress(string.path());
            Object value = Config.opt(address);
            // The default is used only when it differs from the NONE marker.
            if (value == null && !ConfigString.NONE.equals(string.defaultValue())) {
                value = string.defaultValue();
            }
            // With nullIfMissing, an absent value writes null instead of failing. A value that is
            // not a string is stored as its toString, so a config value of 5 becomes "5".
            if (value != null || string.nullIfMissing()) {
                field.set(target, value == null ? null : value.toString());
            } else {
                missing(address, string.isOptional());
            }
        } else if (url != null) {
            set(target, field, Config.getURL(controller.getAddress(url.path())), controller.getAddress(url.path()), url.isOptional());
        } else if (integer != null) {
            String address = controller.getAddress(integer.path());
            Object value = Config.opt(address);
            if (value instanceof Number) {
                // For example, a config value of 30 with a multiplier of 1000 gives 30000. Fields
                // that are not long or Long get the product cast to int.
                long n = ((Number) value).longValue() * integer.multiplier();
                if (field.getType() == long.class || field.getType() == Long.class) {
                    field.set(target, n);
                } else {
                    field.set(target, (int) n);
                }
            } else {
                // A value that is present but not a Number, such as the string "30", is treated as
                // missing.
                missing(address, integer.isOptional());
            }
        } else if (json != null) {
            // A value of the wrong kind counts as missing, just like an absent one.
            Object value = Config.opt(controller.getAddress(json.path()));
            set(target, field, value instanceof JSONObject ? value : null, controller.getAddress(json.path()), json.isOptional());
        } else if (array != null) {
            Object value = Config.opt(controller.getAddress(array.path()));
            set(target, field, value instanceof JSONArray ? value : null, controller.getAddress(array.path()), array.isOptional());
        } else if (struct != null) {
            // An empty path skips the presence check, so the struct is always built.
            if (!struct.path().isEmpty() && Config.opt(controller.getAddress(struct.path())) == null) {
                missing(controller.getAddress(struct.path()), struct.isOptional());
                return;
            }
            Object value = newStruct(field.getType(), controller);
            // The struct's own fields are looked up at this controller's module addresses; the
            // struct's path is not put in front of them.
            fill(value, controller);
            field.set(target, value);
        }
    }

    private static void set(Object target, Field field, Object value, String address, boolean optional) throws Exception {
        if (value == null) {
            missing(address, optional);
        } else {
            field.set(target, value);
        }
    }

    private static void missing(String address, boolean optional) {
        // Fields that were filled before the throw keep their new values.
        if (!optional) {
            throw new IllegalStateException("Missing config value " + address);
        }
    }

    /** A new struct: by a constructor taking the controller, else by its no-argument one. */
    private static Object newStruct(Class<?> type, BaseController<?> controller) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // isInstance also matches a parameter whose type is any supertype of the controller's
            // class. The first match in getDeclaredConstructors order is used.
            if (params.length == 1 && params[0].isInstance(controller)) {
                constructor.setAccessible(true);
                return constructor.newInstance(controller);
            }
        }
        // When neither kind of constructor exists, this throws NoSuchMethodException, which
        // propagates out of fill.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
