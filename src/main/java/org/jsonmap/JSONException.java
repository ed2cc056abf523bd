package org.jsonmap;

/** A JSON text that can't be parsed, or a value that is missing or of another type. */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
