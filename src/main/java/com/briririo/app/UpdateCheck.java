package com.briririo.app;

/**
 * Decision logic for the app's forced / optional update prompt, driven by a
 * small JSON version manifest:
 * <pre>{
 *   "versionName": "...", "versionCode": 17,
 *   "apkUrl": "https://...", "notes": "...", "minSupported": 16
 * }</pre>
 *
 * <p>{@code NONE}      no manifest or already up to date.
 * {@code OPTIONAL}  a newer build exists but the installed one is still supported.
 * {@code FORCED}    the installed build is below {@code minSupported}.
 */
public final class UpdateCheck {
    private UpdateCheck() {}

    /** Version manifest URL. */
    public static final String VERSION_URL = "https://campus.example/app/version.json";

    /** Re-check at most once per this interval. */
    public static final long CHECK_INTERVAL_MS = 4L * 60 * 60 * 1000; // 4 h

    public enum Decision { NONE, OPTIONAL, FORCED }

    /** Parsed {@code version.json}. {@code apkUrl} must be https or the manifest is rejected. */
    public static final class Info {
        public final int versionCode;
        public final String versionName;
        public final String apkUrl;
        public final String notes;
        public final int minSupported;

        Info(int versionCode, String versionName, String apkUrl, String notes, int minSupported) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.notes = notes;
            this.minSupported = minSupported;
        }
    }

    /**
     * Decide what the installed build should do given the parsed manifest.
     * A manifest whose versionCode is not above the installed code is
     * {@link Decision#NONE}. {@code FORCED} when the installed build is also below
     * {@code minSupported}. A null manifest is {@link Decision#NONE}.
     */
    public static Decision decide(Info info, int installedVersionCode) {
        if (info == null) return Decision.NONE;
        // A manifest that is not newer never forces, even when minSupported is above the installed
        // code, because this check runs before the minSupported one.
        if (info.versionCode <= installedVersionCode) return Decision.NONE;
        if (installedVersionCode < info.minSupported) return Decision.FORCED;
        return Decision.OPTIONAL;
    }

    /**
     * 4-hour cooldown between checks. {@code lastCheckMs <= 0} (never checked)
     * checks now. A clock that moved backwards bypasses the cooldown.
     */
    public static boolean shouldCheckNow(long lastCheckMs, long nowMs) {
        if (lastCheckMs <= 0L) return true;
        if (nowMs < lastCheckMs) return true; // clock stepped back - don't wedge
        // CHECK_INTERVAL_MS is 14,400,000. With last = 1,000 a check is due once now reaches
        // 14,401,000.
        return (nowMs - lastCheckMs) >= CHECK_INTERVAL_MS;
    }

    /**
     * Parse the manifest. Returns null for null input, malformed JSON, or any
     * manifest failing the sanity checks. Uses a small scanner over a single
     * top-level {@code {...}} object; nested object/array values are skipped.
     */
    public static Info parse(String json) {
        if (json == null) return null;
        Cursor c = new Cursor(json);
        c.ws();
        if (!c.eat('{')) return null;

        String versionName = null, apkUrl = null, notes = null;
        Long versionCode = null, minSupported = null;

        c.ws();
        // An empty object leaves versionCode null, so the range check below rejects it.
        if (c.eat('}')) {
            // empty object -> missing required fields -> reject below via null checks
        } else {
            while (true) {
                c.ws();
                String key = c.string();
                if (key == null) return null;
                c.ws();
                if (!c.eat(':')) return null;
                c.ws();

                // At end of input peek gives '\0', which falls through to scalar(); that reads
                // nothing and returns null, rejecting the manifest.
                char next = c.peek();
                if (next == '"') {
                    String v = c.string();
                    if (v == null) return null;
                    // For a repeated key, the last occurrence wins.
                    if (key.equals("versionName")) versionName = v;
                    else if (key.equals("apkUrl")) apkUrl = v;
                    else if (key.equals("notes")) notes = v;
                    else if (key.equals("versionCode") || key.equals("minSupported")) return null; // must be numeric
                } else if (next == '{' || next == '[') {
                    // Nested values are skipped.
                    if (!c.skipNested()) return null;
                } else {
                    // A value such as 17] becomes one token. It fails number() and is dropped; for
                    // versionCode that rejects the manifest.
                    String tok = c.scalar();
                    if (tok == null) return null;
                    if (key.equals("versionCode")) versionCode = number(tok);
                    else if (key.equals("minSupported")) minSupported = number(tok);
                    // other numeric/boolean fields ignored
                }

                c.ws();
                if (c.eat(',')) continue;      // another key
                // Text after the closing brace is not examined.
                if (c.eat('}')) break;          // end of object
                return null;                    // garbage between members
            }
        }

        // The range 1..Integer.MAX_VALUE makes the intValue() below lossless.
        if (versionCode == null || versionCode <= 0 || versionCode > Integer.MAX_VALUE) return null;
        if (apkUrl == null || !apkUrl.startsWith("https://")) return null; // enforce https
        // An absent minSupported means 0, which can never force an update.
        long min = minSupported == null ? 0L : minSupported;
        if (min < 0 || min > Integer.MAX_VALUE) return null;

        return new Info(versionCode.intValue(),
                versionName == null ? "" : versionName,
                apkUrl,
                notes == null ? "" : notes,
                (int) min);
    }

    /** Parses an unquoted JSON number token (int or decimal; exponent ok). Null on non-numeric. */
    private static Long number(String tok) {
        try {
            // Integers go through parseLong first to keep full precision. The double path only
            // handles forms like 17.0 or 1.7e1, which both give 17.
            return Long.parseLong(tok);
        } catch (NumberFormatException ignored) {
            try {
                double d = Double.parseDouble(tok);
                // "17.5" gives null. NaN fails the floor equality. A huge finite value saturates
                // to Long.MAX_VALUE and is then rejected by the range check.
                if (d == Math.floor(d) && !Double.isInfinite(d)) return (long) d;
                return null; // non-integral version/min -> reject the manifest
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    // --- tiny minimal JSON cursor ---------------

    private static final class Cursor {
        private final String s;
        private int i;

        Cursor(String s) {
            this.s = s;
        }

        void ws() {
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') i++;
                else break;
            }
        }

        char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        boolean eat(char ch) {
            if (peek() == ch) {
                i++;
                return true;
            }
            return false;
        }

        /** Reads a JSON string (cursor on '"'). Null on malformed input. */
        String string() {
            if (!eat('"')) return null;
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char ch = s.charAt(i++);
                if (ch == '"') return b.toString();
                if (ch != '\\') {
                    b.append(ch);
                    continue;
                }
                if (i >= s.length()) return null;
                char e = s.charAt(i++);
                switch (e) {
                    case '"': b.append('"'); break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) return null;
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            return null;
                        }
                        i += 4;
                        break;
                    default:
                        return null;
                }
            }
            return null; // unterminated string
        }

        /** Skips a nested object/array (brace-balanced, string-aware). False on malformed input. */
        boolean skipNested() {
            // The cursor is on the opening '{' or '[', so depth becomes 1 on the first character.
            // The matching close brings it back to 0.
            int depth = 0;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch == '"') {
                    // Strings are consumed whole, so braces inside quoted text do not change the
                    // depth.
                    if (string() == null) return false;
                    continue;
                }
                if (ch == '{' || ch == '[') {
                    depth++;
                    i++;
                } else if (ch == '}' || ch == ']') {
                    depth--;
                    i++;
                    if (depth == 0) return true;
                    if (depth < 0) return false;
                } else {
                    i++;
                }
            }
            return false;
        }

        /**
         * Reads an unquoted scalar token (number/true/false/null) up to the next
         * delimiter. Returns null if nothing was read.
         */
        String scalar() {
            int start = i;
            while (i < s.length()) {
                char ch = s.charAt(i);
                // The stop character is left unread, so the caller's ws()/eat() still sees the ','
                // or '}'.
                if (ch == ',' || ch == '}' || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') break;
                i++;
            }
            return i > start ? s.substring(start, i) : null;
        }
    }
}
