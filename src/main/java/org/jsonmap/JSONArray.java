package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A JSON array: a list of String, Number, Boolean, JSONObject, JSONArray or null values. */
public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(Collection<?> values) {
        super(values);
    }

    public JSONArray(String json) {
        Object value = JSONParser.parse(json);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("Not a JSON array: " + JSONParser.excerpt(json));
        }
        addAll((JSONArray) value);
    }

    public JSONArray(byte[] json) {
        this(new String(json, StandardCharsets.UTF_8));
    }

    public int length() {
        return size();
    }

    private Object opt(int index) {
        return index >= 0 && index < size() ? get(index) : null;
    }

    /** The elements that are objects, the same instances as in this array. */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>(size());
        for (Object o : this) {
            if (o instanceof JSONObject) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    public JSONObject getJSONObject(int index) {
        Object o = opt(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public String getString(int index) {
        Object o = opt(index);
        return o == null ? null : o.toString();
    }

    public int getInt(int index) {
        return JSONObject.toInt(opt(index), "JSONArray[" + index + "]");
    }

    public int optInt(int index) {
        Object o = opt(index);
        return o instanceof Number || o instanceof String ? JSONObject.toIntOr(o, 0) : 0;
    }

    @Override
    public String toString() {
        return JSONWriter.write(this, 0);
    }

    public String toString(int indent) {
        return JSONWriter.write(this, indent);
    }
}
