/*
 * Small static string helpers: comma splitting and joining, a decimal format with a '.' separator,
 * and HTML entity decoding from a named table plus small decimal codes. It also reads a named
 * cookie value, takes the part of an email before '@', shortens text with an ellipsis, and reads
 * an asset file into one string. The class has a private constructor and is used only through
 * static methods.
 */
package com.garnelix.endlesscatalog.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StringUtils {
    private StringUtils() {
    }

    /**
     * Splits on commas, trims each piece and drops blank ones, so " a, ,b " gives [a, b]. null
     * input gives null rather than an empty list.
     */
    public static List<String> splitString(final String string) {
        if (string != null) {
            final List<String> result = new ArrayList<String>();
            final String[] strings = string.split(",");
            for (final String item : strings) {
                final String itemValue = item.trim();
                if (StringUtils.isNotEmpty(itemValue)) {
                    result.add(itemValue);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Joins with commas and no spaces; an empty collection gives "".
     */
    public static String collectionToString(final Collection<String> collection) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            final Object object = iterator.next();
            builder.append(object.toString());
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Starts from the default locale's symbols and forces '.' as the decimal separator, so "#.#"
     * formats 1.5 as "1.5" even where a comma is usual.
     */
    public static DecimalFormat getDecimalFormat(String pattern) {
        DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols decimalFormatSymbols = f.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');

        return new DecimalFormat(pattern, decimalFormatSymbols);
    }

    /** html entities decoding */
    private static HashMap<String, String> htmlEntities;

    static {
        // Lookup is exact and case-sensitive, so &Auml; and &auml; are separate keys. &nbsp; maps
        // to an ordinary space.
        htmlEntities = new HashMap<String, String>();
        htmlEntities.put("&lt;", "<");
        htmlEntities.put("&gt;", ">");
        htmlEntities.put("&amp;", "&");
        htmlEntities.put("&quot;", "\"");
        htmlEntities.put("&agrave;", "\u00e0");
        htmlEntities.put("&Agrave;", "\u00c0");
        htmlEntities.put("&acirc;", "\u00e2");
        htmlEntities.put("&auml;", "\u00e4");
        htmlEntities.put("&Auml;", "\u00c4");
        htmlEntities.put("&Acirc;", "\u00c2");
        htmlEntities.put("&aring;", "\u00e5");
        htmlEntities.put("&Aring;", "\u00c5");
        htmlEntities.put("&aelig;", "\u00e6");
        htmlEntities.put("&AElig;", "\u00c6");
        htmlEntities.put("&ccedil;", "\u00e7");
        htmlEntities.put("&Ccedil;", "\u00c7");
        htmlEntities.put("&eacute;", "\u00e9");
        htmlEntities.put("&Eacute;", "\u00c9");
        htmlEntities.put("&egrave;", "\u00e8");
        htmlEntities.put("&Egrave;", "\u00c8");
        htmlEntities.put("&ecirc;", "\u00ea");
        htmlEntities.put("&Ecirc;", "\u00ca");
        htmlEntities.put("&euml;", "\u00eb");
        htmlEntities.put("&Euml;", "\u00cb");
        htmlEntities.put("&iuml;", "\u00ef");
        htmlEntities.put("&Iuml;", "\u00cf");
        htmlEntities.put("&ocirc;", "\u00f4");
        htmlEntities.put("&Ocirc;", "\u00d4");
        htmlEntities.put("&ouml;", "\u00f6");
        htmlEntities.put("&Ouml;", "\u00d6");
        htmlEntities.put("&oslash;", "\u00f8");
        htmlEntities.put("&Oslash;", "\u00d8");
        htmlEntities.put("&szlig;", "\u00df");
        htmlEntities.put("&ugrave;", "\u00f9");
        htmlEntities.put("&Ugrave;", "\u00d9");
        htmlEntities.put("&ucirc;", "\u00fb");
        htmlEntities.put("&Ucirc;", "\u00db");
        htmlEntities.put("&uuml;", "\u00fc");
        htmlEntities.put("&Uuml;", "\u00dc");
        htmlEntities.put("&nbsp;", " ");
        htmlEntities.put("&copy;", "\u00a9");
        htmlEntities.put("&apos;", "'");
        htmlEntities.put("&reg;", "\u00ae");
        htmlEntities.put("&euro;", "\u20ac");
    };

    /**
     * unescape Html entities
     */
    public static final String unescapeHTML(String source) {
        // Two passes decode one level of double escaping: "&amp;lt;" becomes "&lt;" and then "<".
        return unescapeHTML(unescapeHTML(source, 0), 0);
    }

    /**
     * Each call handles one '&' from start onward and recurses for the next, so the recursion
     * depth grows with the count of '&' in the text.
     */
    private static final String unescapeHTML(String source, int start) {
        String result = null;
        if (source == null) {
            result = null;
        } else {
            int i, j;
            i = source.indexOf("&", start);
            if (i > -1) {
                // j is the first ';' after the '&'. In "a & b; c" the span "& b;" is looked up,
                // matches nothing, and scanning resumes after the '&'.
                j = source.indexOf(";", i);
                if (j > i) {
                    String entityToLookFor = source.substring(i, j + 1);
                    String value = htmlEntities.get(entityToLookFor);
                    // Only decimal forms reach here; hex forms stay as text.
                    if (value == null && entityToLookFor.matches("^&#[0-9]+;$")) {
                        String tempValue = entityToLookFor.substring(2, entityToLookFor.length() - 1);
                        try {
                            long longValue = Long.parseLong(tempValue);
                            // Codes below 255 become a char, so &#65; gives "A", while &#300;
                            // stays unchanged. Digit strings too long for a long land in the catch
                            // and are also kept.
                            if (longValue < 255) {
                                value = "" + (char) longValue;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (value != null) {
                        // Scanning resumes at i+1, just after the inserted character, so an '&'
                        // produced by &amp; is not decoded again in this pass.
                        return unescapeHTML(new StringBuffer().append(source.substring(0, i)).append(value)
                                .append(source.substring(j + 1)).toString(), i + 1);
                    }
                }
                // An '&' that starts no known entity stays, and the scan goes on after it.
                return unescapeHTML(source, i + 1);
            }
            result = source;
        }
        return result;
    }

    public static boolean isNotEmpty(String data) {
        return data != null && data.trim().length() > 0;
    }

    /**
     * Keeps length-3 characters and adds "...", so ("abcdefgh", 6) gives "abc...". Blank or short
     * input comes back unchanged.
     */
    public static String trimToSize(String data, int length) {
        if (isNotEmpty(data) && data.length() > length) {
            return data.substring(0, Math.max(0, length - 3)) + "...";
        }
        return data;
    }

    public static String unescapeUrl(String value) {
        // Only &amp; is decoded, once, so "a&amp;amp;b" becomes "a&amp;b".
        return value != null ? value.replace("&amp;", "&") : value;
    }

    /**
     * The name is matched whole, at the start or after "; ", and the +1 skips the '=' after it.
     * For example, ("a=1; b=2", "b") gives "2". With no following ';' the value runs to the end.
     */
    public static String readCookieValue(String cookie, String valueName) {
        String ret = null;
        if (cookie != null) {
            int start = ("; " + cookie).indexOf("; " + valueName + "=");
            if (start >= 0) {
                // The match index in the prefixed string equals the name's index in cookie,
                // because the two added characters balance the "; " before the name. In the
                // example, start is 5 and becomes 7, the position of "2". A missing name leaves
                // ret null.
                start = start + valueName.length() + 1;
                int end = cookie.indexOf(';', start);
                if (end < start) {
                    end = cookie.length();
                }
                ret = cookie.substring(start, end);
            }
        }
        return ret;
    }

    public static String getNickName(String email) {
        if (email == null) {
            return null;
        } else {
            int pos = email.indexOf("@");
            if (pos != -1) {
                return email.substring(0, pos);
            }
        }
        return email;
    }

    /**
     * Uses the platform default charset. readLine drops line breaks, so a multi-line file comes
     * back as one line with no separators. A missing asset makes open throw IOException.
     */
    public static String readAssetsFile(Context context, String fileName) throws IOException {
        final AssetManager assetManager = context.getAssets();
        InputStream is = null;
        BufferedReader bf = null;

        try {
            is = assetManager.open(fileName);
            bf = new BufferedReader(new InputStreamReader(is));

            StringBuffer textBuffer = new StringBuffer();
            String textLine;
            while ((textLine = bf.readLine()) != null) {
                textBuffer.append(textLine);
            }
            return textBuffer.toString();
        } finally {
            // Each close is wrapped on its own, so a null or failing bf still lets is close.
            try {
                bf.close();
            } catch (Exception e) {

            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

}
