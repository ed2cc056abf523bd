/*
 * Serializes maps as objects, collections and object arrays as arrays, numbers, booleans and null
 * as literals, and every other value as its toString in quotes. write starts one recursive pass
 * that appends into a single StringBuilder. The pass carries the nesting depth down, so newline
 * can indent each member by indent spaces per level; indent 0 gives compact text with no line
 * breaks.
 */
package org.jsonmap;

import java.util.Collection;
import java.util.Map;

/** Writes maps, collections and plain values as JSON text, compact or indented. */
final class JSONWriter {
    private JSONWriter() {
    }

    static String write(Object value, int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, indent, 0);
        return sb.toString();
    }

    private static void newline(StringBuilder sb, int indent, int depth) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < indent * depth; i++) {
                sb.append(' ');
            }
        }
    }

    private static void write(StringBuilder sb, Object value, int indent, int depth) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // A comma goes before every member but the first, and the newline follows it, so
                // with indent 2 a one-entry map at depth 0 becomes a brace, a newline, two spaces,
                // the entry, a newline and a brace.
                sb.append(first ? "" : ",");
                first = false;
                newline(sb, indent, depth + 1);
                // Keys pass through String.valueOf, so a null key is written as "null".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(indent > 0 ? ": " : ":");
                write(sb, e.getValue(), indent, depth + 1);
            }
            // An empty map stays on one line as {}, with no inner newline.
            if (!first) {
                newline(sb, indent, depth);
            }
            sb.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
            sb.append('[');
            boolean first = true;
            for (Object item : items) {
                sb.append(first ? "" : ",");
                first = false;
                newline(sb, indent, depth + 1);
                write(sb, item, indent, depth + 1);
            }
            if (!first) {
                newline(sb, indent, depth);
            }
            sb.append(']');
        } else if (value == null || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Only Double and Float can be fractional; they count as integral when they are whole
            // and finite.
            boolean integral = !(value instanceof Double || value instanceof Float) || d == Math.rint(d) && !Double.isInfinite(d);
            // Integral values under 1e15 in magnitude are printed as a long, so Double 3.0 gives
            // "3", while 2.5 or 1e20 keep Double.toString ("2.5", "1.0E20").
            sb.append(integral && Math.abs(d) < 1e15 ? String.valueOf(((Number) value).longValue()) : value.toString());
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Other control characters and U+2028 and U+2029 become a backslash, u and
                    // four lowercase hex digits, so char 0x1f is written as backslash u001f.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
