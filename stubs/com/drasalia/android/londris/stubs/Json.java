// Part of the stand-in for the laundromat's backend (see LaundromatStandIn): tiny JSON writing and
// form/query parsing, so the stand-in needs nothing beyond the JDK.
package com.drasalia.android.londris.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private Json() {}

    /** An object from key/value pairs, in order: obj("a", 1, "b", "x"). */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    static List<Object> arr(Object... items) { return Arrays.asList(items); }

    /** Money as the app reads it: a string with two decimals. */
    static String money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** Strings (and anything else) are quoted; numbers, booleans, null, maps and lists are JSON. */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Double) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append(map.isEmpty() ? "{}" : "}");
        } else if (v instanceof Collection<?> list) {
            String sep = "[";
            for (Object item : list) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(list.isEmpty() ? "[]" : "]");
        } else {
            quote(sb, String.valueOf(v));
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Decoded key/value pairs of "a=1&b=x" (a form body or a query string), in order. */
    static List<String[]> pairs(String raw) {
        List<String[]> list = new ArrayList<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            list.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)), decode(eq < 0 ? "" : part.substring(eq + 1))});
        }
        return list;
    }

    /** The pairs as a map; a repeated key keeps its last value. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] pair : pairs(raw)) map.put(pair[0], pair[1]);
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
