package com.telvono.parkeasy_android.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text out of an HTML page, such as the error page a servlet returns instead of JSON.
 * Elements are numbered by their start tags in document order, from 0: in
 * {@code <html><body><pre>trace</pre></body></html>} element 2 is the pre that holds the stack
 * trace.
 */
public class HtmlDecoder {

    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9]*)[^>]*>");
    private static final Pattern DOCUMENT = Pattern.compile("(?is).*<html[\\s>].*</html\\s*>.*");

    private String html;
    private List<Tag> tags = new ArrayList<>();

    public HtmlDecoder(String html) {
        this.html = html;
        Matcher matcher = TAG.matcher(html);
        while (matcher.find()) {
            tags.add(new Tag(matcher.start(), matcher.end(), !matcher.group(1).isEmpty(), matcher.group(2)));
        }
    }

    /**
     * True when the text is an HTML document: it has an html start tag and its end tag.
     */
    public static boolean formatValidate(String html) {
        return html != null && DOCUMENT.matcher(html).matches();
    }

    /**
     * The text inside the idx-th element, nested tags removed and character references decoded.
     * An element that is never closed runs to the end of the page. Null when there is no such
     * element.
     */
    public String getContentByHtmlTag(int idx) {
        int startTags = 0;
        for (int i = 0; i < tags.size(); i++) {
            Tag start = tags.get(i);
            if (start.closing || startTags++ != idx)
                continue;

            int depth = 1;
            int end = html.length();
            for (int j = i + 1; j < tags.size() && depth > 0; j++) {
                Tag tag = tags.get(j);
                if (tag.name.equalsIgnoreCase(start.name)) {
                    depth += tag.closing ? -1 : 1;
                    if (depth == 0)
                        end = tag.start;
                }
            }
            return Html.fromHtml(html.substring(start.end, end)).toString();
        }
        return null;
    }

    private static class Tag {
        final int start;
        final int end;
        final boolean closing;
        final String name;

        Tag(int start, int end, boolean closing, String name) {
            this.start = start;
            this.end = end;
            this.closing = closing;
            this.name = name;
        }
    }
}
