/*
 * Holds one event listener registration: the listener, its name, a priority and an optional group
 * list, all changeable through setters. Equality and hashing use the name alone, so a name-only
 * spec can match a full one in a collection.
 */
package com.oracle.cx.mobilesdk.event;

import com.oracle.cx.mobilesdk.contracts.IORAEventListener;

import java.util.List;

/**
 * Class to hold event information
 */
public class ORAEventListenerSpec {
    private IORAEventListener listener;
    private String listenerName;
    private int priority;
    private List<String> group;

    public ORAEventListenerSpec(String listenerName) {
        // Name-only form with no listener, priority 1 and no group; enough for lookups by name.
        this(null, listenerName, 1, null);
    }

    public ORAEventListenerSpec(IORAEventListener listener, String listenerName, int priority, List<String> group) {
        this.listener = listener;
        this.listenerName = listenerName;
        this.priority = priority;
        this.group = group;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ORAEventListenerSpec) {
            // Only names are compared, so two specs named "a" with different listeners are equal.
            return ((ORAEventListenerSpec) obj).getListenerName().equals(this.listenerName);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals; renaming a spec already stored in a hash-based collection
        // leaves it in the wrong bucket.
        return listenerName.hashCode();
    }

    public List<String> getGroup() {
        return group;
    }

    IORAEventListener getListener() {
        return listener;
    }

    public String getListenerName() {
        return listenerName;
    }

    public int getPriority() {
        return priority;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public void setListener(IORAEventListener listener) {
        this.listener = listener;
    }

    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
