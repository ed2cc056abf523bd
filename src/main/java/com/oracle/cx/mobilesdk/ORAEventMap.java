/*
 * Holds one analytics event's parameters in a HashMap whose keys are lowercased with
 * Locale.ENGLISH on every put, get, remove and containsKey, so lookups ignore key case. The
 * constructors fill standard fields, the user agent and a millisecond timestamp, then copy user
 * parameters last, so a user key can replace any standard field. getEventMap exposes the backing
 * map itself, and cloneEventMap gives an independent copy.
 */
package com.oracle.cx.mobilesdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ORAEventMap
{
    /**
     * Keys stored through put are always lowercase; writes made directly through getEventMap
     * bypass that rule.
     */
    private Map<String, String> mEventMap;

    public ORAEventMap()
    {
        mEventMap = new HashMap<>();
    }

    /**
     * 
     * App_life_cycle and Non-Activity Events
     * 
     * @param dcsuri
     * @param sys
     * @param dl
     * @param pageEvent
     * @param userEventParams
     */
    public ORAEventMap(String dcsuri, String sys, String dl, String pageEvent,
            Map<String, String> userEventParams)
    {
        this();

        put("dcsuri", dcsuri);
        put("wt.sys", sys);
        put("wt.dl", dl);
        put("wt.ev", pageEvent);

        // UA
        put("user-agent", ORAUtils.getUserAgent());
        // ETS
        put("wt.ets", String.valueOf(System.currentTimeMillis()));

        // append rest of params
        putAll(userEventParams);
    }

    /**
     * Activity and Fragment events. (hit with pageTag/pageInstanceId)
     * 
     * @param dcsuri
     * @param pageTag
     * @param pageInstanceId
     * @param sys
     * @param dl
     * @param userEventParams
     */
    public ORAEventMap(String dcsuri, String pageTag, String pageInstanceId, String sys, String dl,
            Map<String, String> userEventParams)
    {
        this();

        put("wt.ets", String.valueOf(System.currentTimeMillis()));
        put("dcsuri", dcsuri);
        put("wt.ti", pageTag);
        put("wt.pi", pageInstanceId);
        put("wt.sys", sys);
        put("wt.dl", dl);

        // UA
        put("user-agent", ORAUtils.getUserAgent());

        // append rest of params
        putAll(userEventParams);
    }

    /**
     * Activity and Fragment events with a page event.
     * 
     * @param dcsuri
     * @param pageTag
     * @param pageInstanceId
     * @param sys
     * @param dl
     * @param pageEvent
     * @param userEventParams
     */
    public ORAEventMap(String dcsuri, String pageTag, String pageInstanceId, String sys, String dl,
            String pageEvent, Map<String, String> userEventParams)
    {
        // Since the delegated constructor copies user parameters first, pageEvent is written
        // afterwards and overrides any wt.ev the caller supplied.
        this(dcsuri, pageTag, pageInstanceId, sys, dl, userEventParams);

        put("wt.ev", pageEvent);
    }

    String get(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        return mEventMap.get(key.toLowerCase(Locale.ENGLISH));
    }

    void remove(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }
        mEventMap.remove(key.toLowerCase(Locale.ENGLISH));
    }

    public int size()
    {
        return mEventMap.size();
    }

    @SuppressWarnings("unchecked")
    ORAEventMap cloneEventMap()
    {
        ORAEventMap clonedEventMap = new ORAEventMap();
        // Copies the HashMap itself, not the entries; since keys and values are immutable Strings,
        // the clone and the original change independently. The cast holds because mEventMap is
        // only ever assigned a HashMap.
        clonedEventMap.mEventMap = (Map<String, String>) ((HashMap<String, String>) mEventMap).clone();
        return clonedEventMap;
    }

    public void put(String key, String value)
    {
        // A null key is ignored silently, while a null value is stored as null.
        if (key == null)
        {
            return;
        }
        mEventMap.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    void putAll(Map<String, String> map)
    {
        if (map == null)
        {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            Object value = entry.getValue();
            // Null values stay null; any other value is converted with String.valueOf before being
            // put, so it goes through the same key lowercasing.
            put(entry.getKey(), value == null ? null : String.valueOf(value));
        }
    }

    boolean containsKey(Object key)
    {
        // A null key returns false; any other key is converted with toString and lowercased before
        // the lookup.
        return key != null && mEventMap.containsKey(key.toString().toLowerCase(Locale.ENGLISH));
    }

    public Map<String, String> getEventMap()
    {
        return mEventMap;
    }
}
