/*
 * Part of the stand-in for the app's own backend server (see ConsumerServer): the little JSON
 * the server writes. Maps keep their insertion order, which the app relies on for display order.
 */
package me.selnelin.consumer.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns null, numbers, booleans, maps, collections and any other value (as its toString text) into
 * compact JSON, recursing through nested maps and collections. Map keys are written with
 * String.valueOf, and quote escapes every string it writes. obj builds the ordered maps that write
 * then walks.
 */
final class Json {

    private Json() {
    }

    /** An ordered object from name/value pairs. */
    static Map<String, Object> obj(Object... pairs) {
        // LinkedHashMap keeps the pairs in call order, so write emits the keys in that same order.
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs alternate name, value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. A
        // repeated name keeps its first position but takes the last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole doubles below 1e15 print without a fraction, so 3.0 gives 3 while 2.5 stays
            // 2.5; 1e20 fails the bound and prints as Double's text, 1.0E20.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long) d);
            } else {
                sb.append(d);
            }
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            // Once first is false, each later entry gets a comma before it.
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            // Strings, and any other object, end up here as quoted toString text.
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
