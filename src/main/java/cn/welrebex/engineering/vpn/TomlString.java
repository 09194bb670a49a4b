/*
 * Wraps a string in double quotes as a TOML basic string, escaping characters that cannot appear
 * raw and rejecting text that is not well-formed UTF-16.
 */
package cn.welrebex.engineering.vpn;

/** TOML basic-string quoting; control characters are escaped. */
public final class TomlString {
    private TomlString() {}
    public static String quote(String value) {
        if (value == null) throw new IllegalArgumentException("TOML_STRING_NULL");
        StringBuilder builder = new StringBuilder("\"");
        char[] hex = "0123456789abcdef".toCharArray();
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '\\': builder.append("\\\\"); break;
                case '"': builder.append("\\\""); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (current < 0x20 || current == 0x7F) {
                        builder.append("\\u")
                                .append(hex[current >> 12 & 0xF])
                                .append(hex[current >> 8 & 0xF])
                                .append(hex[current >> 4 & 0xF])
                                .append(hex[current & 0xF]);
                    } else if (Character.isHighSurrogate(current)) {
                        // A high surrogate must be followed by a low one; the pair is copied as it
                        // is and the index skips past the low half.
                        if (index + 1 >= value.length()
                                || !Character.isLowSurrogate(value.charAt(index + 1))) {
                            throw new IllegalArgumentException("TOML_STRING_UNPAIRED_SURROGATE");
                        }
                        builder.append(current).append(value.charAt(++index));
                    } else if (Character.isLowSurrogate(current)) {
                        throw new IllegalArgumentException("TOML_STRING_UNPAIRED_SURROGATE");
                    } else {
                        builder.append(current);
                    }
            }
        }
        return builder.append('"').toString();
    }
}
