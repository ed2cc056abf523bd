// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk.contracts;

/**
 * Marker type held by event.ORAEventListenerSpec; none of its callers invoke a method on it.
 */
public interface IORAEventListener {
}
