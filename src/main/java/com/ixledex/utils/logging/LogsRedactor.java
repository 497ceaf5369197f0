/*
 * Masks credentials in log text using marker lists matched without regard to case, plus checks on
 * token shape. Keys such as hole or header names are matched against substring markers.
 * redactValue replaces a whole value when it contains a value marker or looks like a JWT or bearer
 * token, while redactBody replaces only each embedded bearer or JWT token in longer text.
 * redactTarget strips URL userinfo.
 */
package com.ixledex.utils.logging;

public final class LogsRedactor {

    public static final String PLACEHOLDER = "[REDACTED]";

    /**
     * Matched as substrings anywhere in the key, so "x-user-pwd-hint" matches "pwd".
     */
    private static final String[] SENSITIVE_KEY_MARKERS = {
            "authorization", "auth-token", "authtoken", "access-token", "accesstoken", "id-token", "idtoken",
            "refresh-token", "refreshtoken", "bearer", "jwt", "password", "passwd", "pwd", "secret", "apikey",
            "api-key", "api_key", "accesskey", "access-key", "sharedaccesskey", "sharedaccesskeyname",
            "connectionstring", "connection-string", "connstring", "connstr", "credential", "cookie", "x-api-key",
            "sas-token", "sastoken", "signature", "privatekey", "private-key", "client-secret", "clientsecret"
    };

    /**
     * A value containing any of these is replaced as a whole.
     */
    private static final String[] SENSITIVE_VALUE_MARKERS = {
            "sharedaccesskey=", "accountkey=", "password=", "pwd=", "accesskey=", "endpoint=sb://",
            "accountendpoint=", "usersecretsid", "x-amz-", "aws_secret"
    };

    private static final String BEARER_PREFIX = "Bearer ";

    private LogsRedactor() {
    }

    // Drops the userinfo, everything up to and including the authority's first '@', keeping the scheme prefix.
    public static String redactTarget(String target) {
        if (target == null || target.isEmpty()) {
            return target;
        }
        int schemeEnd = target.indexOf("://");
        int authorityStart = schemeEnd >= 0 ? schemeEnd + 3 : 0;
        int at = target.indexOf('@', authorityStart);
        // An '@' after the first '/', '?' or '#' lies in the path, query or fragment, not in userinfo.
        if (at <= authorityStart || target.substring(authorityStart, at).matches("(?s).*[/?#].*")) {
            return target;
        }
        return schemeEnd >= 0
                ? target.substring(0, schemeEnd + 3) + target.substring(at + 1)
                : target.substring(at + 1);
    }

    public static boolean isSensitiveKey(String key) {
        return key != null && !key.isEmpty() && isSensitiveKey(key, 0, key.length());
    }

    // Same test over key[start, start+length) without materializing the key as a String
    static boolean isSensitiveKey(String source, int start, int length) {
        for (String marker : SENSITIVE_KEY_MARKERS) {
            // Markers longer than the range are skipped, and the search stays inside the range so
            // text around the key never matches.
            if (marker.length() <= length && indexOfIgnoreCase(source, marker, start, start + length) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static String redactValue(String key, String value) {
        if (isSensitiveKey(key)) {
            // Null and empty values come back as they are even for sensitive keys, so an absent
            // value stays distinguishable from a masked one.
            return value == null || value.isEmpty() ? value : PLACEHOLDER;
        }
        return redactValue(value);
    }

    public static String redactValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Replaces the whole value, not just the matched part, so "Server=x;Password=y" becomes
        // the placeholder.
        if (!containsAny(value, SENSITIVE_VALUE_MARKERS) && !looksLikeJwt(value) && !looksLikeBearer(value)) {
            return value;
        }
        return PLACEHOLDER;
    }

    public static String redactBody(String body) {
        if (body == null || body.isEmpty()) {
            return body;
        }

        StringBuilder builder = null;
        int index = 0;
        int copiedUpTo = 0;
        while (index < body.length()) {
            // Tests every position; a match is replaced and scanning resumes after it. The builder
            // is allocated only on the first match, so a body with no tokens is returned as the
            // same instance.
            int matchLength = measureSensitiveToken(body, index);
            if (matchLength <= 0) {
                index++;
                continue;
            }
            if (builder == null) {
                builder = new StringBuilder(body.length());
            }
            builder.append(body, copiedUpTo, index).append(PLACEHOLDER);
            index += matchLength;
            copiedUpTo = index;
        }
        if (builder == null) {
            return body;
        }
        builder.append(body, copiedUpTo, body.length());
        return builder.toString();
    }

    // Reports whether any marker occurs in value, ignoring case
    private static boolean containsAny(String value, String[] markers) {
        for (String marker : markers) {
            if (indexOfIgnoreCase(value, marker, 0, value.length()) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfIgnoreCase(String source, String marker, int start, int end) {
        // last is the final start index where the marker still fits; a marker longer than the
        // range makes the loop run zero times and returns -1.
        int last = end - marker.length();
        for (int i = start; i <= last; i++) {
            if (source.regionMatches(true, i, marker, 0, marker.length())) {
                return i;
            }
        }
        return -1;
    }

    private static int measureSensitiveToken(String value, int start) {
        // A token may begin only at the start of the text or after a boundary char, so "xeyJ..."
        // inside a word is skipped.
        if (start > 0 && !isTokenBoundary(value.charAt(start - 1))) {
            return 0;
        }
        int bearer = measureBearerToken(value, start);
        return bearer > 0 ? bearer : measureJwt(value, start);
    }

    private static int measureBearerToken(String value, int start) {
        // The >= check demands at least one char after "Bearer ".
        if (start + BEARER_PREFIX.length() >= value.length()
                || !value.regionMatches(true, start, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return 0;
        }
        int end = start + BEARER_PREFIX.length();
        while (end < value.length() && !isTokenBoundary(value.charAt(end))) {
            end++;
        }
        // Needs more than 8 chars after the prefix: "Bearer " plus a 9-char token gives 16 > 15
        // and qualifies.
        return end - start > BEARER_PREFIX.length() + 8 ? end - start : 0;
    }

    private static int measureJwt(String value, int start) {
        if (start + 3 > value.length() || !value.startsWith("eyJ", start)) {
            return 0;
        }
        int end = start;
        int dots = 0;
        while (end < value.length() && !isTokenBoundary(value.charAt(end))) {
            if (value.charAt(end) == '.') {
                dots++;
            }
            end++;
        }
        // Requires exactly two dots and more than 20 chars, the three-part dotted shape of a JWT.
        return dots == 2 && end - start > 20 ? end - start : 0;
    }

    private static boolean isTokenBoundary(char ch) {
        // Letters, digits, '.', '-' and '_' are token chars; anything else, such as whitespace,
        // quotes or '=', ends a token.
        return !(Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_');
    }

    /**
     * Counts dots across the whole string, spaces included, unlike measureJwt, which stops at a
     * boundary.
     */
    private static boolean looksLikeJwt(String value) {
        if (!value.startsWith("eyJ")) {
            return false;
        }
        int dots = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '.') {
                dots++;
            }
        }
        return dots == 2 && value.length() > 20;
    }

    private static boolean looksLikeBearer(String value) {
        // The prefix matches in any case; "bearer abc" is only 10 chars, not over 15, so it is
        // left as it is.
        return value.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())
                && value.length() > BEARER_PREFIX.length() + 8;
    }
}
