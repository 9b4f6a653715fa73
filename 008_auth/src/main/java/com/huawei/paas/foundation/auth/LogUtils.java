/*
 * Removes all whitespace, line breaks included, from a string before logging; null or empty input
 * comes back unchanged.
 */
package com.huawei.paas.foundation.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public final class LogUtils {

    // Matches any whitespace, including tabs and line breaks
    private static Pattern escapePattern = Pattern.compile("\\s*|\t|\r|\n");

    private LogUtils() {

    }

    public static String convertValidLog(String log) {
        if (StringUtils.isEmpty(log)) {
            return log;
        }
        Matcher m = escapePattern.matcher(log);
        // Zero-length matches of the pattern replace nothing, so "a b\n" becomes "ab".
        return m.replaceAll("");
    }
}
