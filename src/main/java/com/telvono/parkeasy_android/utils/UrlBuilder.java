/*
 * Builds a URL by appending encoded key=value pairs to a base string, tracking whether a query has
 * begun so each pair gets the right separator.
 */
package com.telvono.parkeasy_android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends query parameters to a base address: base?k1=v1&k2=v2, each key and value URL-encoded.
 */
public class UrlBuilder {
    private StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String base) {
        url = new StringBuilder(base);
        // A base that already holds a query continues it: "a?x=1" plus ("y", "2") gives
        // "a?x=1&y=2".
        hasQuery = base.contains("?");
    }

    public UrlBuilder putParameter(String key, String value) {
        url.append(hasQuery ? '&' : '?').append(encode(key)).append('=').append(encode(value));
        hasQuery = true;
        return this;
    }

    public String build() {
        return url.toString();
    }

    private static String encode(String text) {
        try {
            // A null value becomes empty, giving "key=". URLEncoder writes spaces as "+".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
