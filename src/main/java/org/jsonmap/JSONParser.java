/*
 * A recursive-descent reader that turns JSON text into JSONObject, JSONArray, String, Integer,
 * Long, Double, Boolean or null. parse makes one parser per text, and value looks at the next
 * non-space character to pick object, array, string or number. object and array call value again
 * for each member. Every step shares the cursor pos: next only peeks, so each caller moves pos
 * past a character itself once it accepts it.
 */
package org.jsonmap;

/** Reads JSON text into JSONObject, JSONArray, String, Integer, Long, Double, Boolean and null. */
final class JSONParser {
    private final String text;
    /**
     * Index of the next unread character, and the offset that error puts in its message.
     */
    private int pos;

    private JSONParser(String text) {
        this.text = text;
    }

    /**
     * Rejects null text, and allows only whitespace after the one value, so "{} x" fails with
     * "Text after the value".
     */
    static Object parse(String text) {
        if (text == null) {
            throw new JSONException("No JSON text");
        }
        JSONParser parser = new JSONParser(text);
        Object value = parser.value();
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error("Text after the value");
        }
        return value;
    }

    /**
     * Shortens text for error messages: text under 80 characters is returned whole, otherwise the
     * first 80 plus "...", so a 100-character text shows 80 of them.
     */
    static String excerpt(String text) {
        return text == null || text.length() < 80 ? text : text.substring(0, 80) + "...";
    }

    private JSONException error(String message) {
        return new JSONException(message + " at " + pos + ": " + excerpt(text));
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Skips whitespace and peeks without consuming; throwing at the end keeps callers from
     * indexing past the text.
     */
    private char next() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("Unexpected end");
        }
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (next() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private Object value() {
        char c = next();
        switch (c) {
            case '{':
                return object();
            case '[':
                return array();
            case '"':
                return string();
            default:
                // Literals are matched by prefix only; anything else falls to number, whose parse
                // of a stray letter fails with "Unexpected value".
                if (text.startsWith("true", pos)) {
                    pos += 4;
                    return Boolean.TRUE;
                }
                if (text.startsWith("false", pos)) {
                    pos += 5;
                    return Boolean.FALSE;
                }
                if (text.startsWith("null", pos)) {
                    pos += 4;
                    return null;
                }
                return number();
        }
    }

    private JSONObject object() {
        JSONObject object = new JSONObject();
        // Steps over the opening brace that value peeked.
        pos++;
        if (next() == '}') {
            pos++;
            return object;
        }
        while (true) {
            if (next() != '"') {
                throw error("Expected a name");
            }
            String key = string();
            expect(':');
            object.put(key, value());
            char c = next();
            // The separator is consumed before it is checked; a trailing comma, as in {"a":1,},
            // then fails on the next pass with "Expected a name".
            pos++;
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw error("Expected ',' or '}'");
            }
        }
    }

    private JSONArray array() {
        JSONArray array = new JSONArray();
        pos++;
        if (next() == ']') {
            pos++;
            return array;
        }
        while (true) {
            // A trailing comma such as [1,] sends the closing bracket to value, and from there to
            // number, which fails with "Unexpected value".
            array.add(value());
            char c = next();
            pos++;
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash as the last character leaves the loop and reports an unterminated
            // string.
            if (pos >= text.length()) {
                break;
            }
            char e = text.charAt(pos++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Bad escape");
                    }
                    // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two
                    // escapes that are appended in turn.
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character stands for itself, which covers the quote, the
                // backslash and the slash.
                default: sb.append(e);
            }
        }
        throw error("Unterminated string");
    }

    private Number number() {
        int start = pos;
        // Takes the longest run of number characters and leaves the grammar to the parse calls.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String n = text.substring(start, pos);
        try {
            if (n.matches("-?\\d+")) {
                long l = Long.parseLong(n);
                // Integers that fit in 32 bits come back as Integer and larger ones as Long, so
                // "42" gives Integer 42 and "3000000000" gives a Long; anything with a point or an
                // exponent becomes a Double.
                return l == (int) l ? (Number) (int) l : (Number) l;
            }
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            // Resets pos so that the message points at where the number began.
            pos = start;
            throw error("Unexpected value");
        }
    }
}
