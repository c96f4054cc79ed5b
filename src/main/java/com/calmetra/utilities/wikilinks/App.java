/*
 * Downloads the page at the URL given as the first argument, trims it to the article text that
 * comes before the table of contents, and prints a JSON summary of its links to standard output.
 * Tables are cut out first. Hatnote divs are then cut out, and the links in each become one array
 * under "captions". The links left in the remaining HTML form "primary". Any exception instead
 * prints run_success false with a stack trace flattened onto one line.
 */
package com.calmetra.utilities.wikilinks;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class App 
{
    public static void main( String[] args ) {
        String url = args[0];
        try {
            String html = getHTML(url);
            html = html.substring(html.indexOf("id=\"mw-content-text\""));
            // Drops the rest of the content container's opening tag, so the HTML starts at the
            // next element.
            html = html.substring(html.indexOf("<"));
            // If the empty paragraph followed by the toc div is absent, indexOf gives -1,
            // substring throws, and the failure JSON is printed.
            html = html.substring(0, html.indexOf("<p></p>\n<div id=\"toc"));
            html = removeTagType("table", html).html;
            // Only divs whose opening tag begins exactly with class="hatnote are matched. Nested
            // divs inside them go out with them.
            TagTypeRemoveResult res = removeTagType("div", html, "class=\"hatnote");
            html = res.html;
            StringBuilder JSON = new StringBuilder("{\"run_success\":true,\"captions\":[");
            String prefix = "";
            for (String hatNode : res.removals) {
                JSON.append(prefix);
                appendLinks(getLinks(hatNode), JSON);
                prefix = ",";
            }

            JSON.append("],\"primary\":");
            appendLinks(getLinks(html), JSON);
            JSON.append("}");

            System.out.print(JSON.toString());
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Newlines are dropped, tabs turned into spaces, backslashes and quotes escaped so the
            // trace fits inside one JSON string.
            String stack_trace = sw.toString().replace("\n", "").replace("\t", " ").replace("\\", "\\\\").replace("\"", "\\\"");

            System.out.print(new StringBuilder("{\"run_success\":false,\"stack_trace\":\"").append(stack_trace).append("\"}").toString());
        }
    }

    /**
     * Values are written unescaped here; getLinks escapes backslashes and quotes, drops
     * newlines and turns tabs into spaces beforehand.
     */
    public static void appendLinks(HashMap<String, String> links, StringBuilder JSON) {
        String prefix = "";
        JSON.append("[");

        // HashMap iteration order decides the output order of links, so that order is unspecified.
        for (String link : links.keySet()) {
            JSON.append(prefix);
            JSON.append("{\"word\":\"");
            JSON.append(links.get(link));
            JSON.append("\",\"path\":\"");
            JSON.append(link);
            JSON.append("\"}");
            prefix = ",";
        }

        JSON.append("]");
    }

    public static String getHTML(String urlStr) throws MalformedURLException, IOException {
        return IOUtils.toString(new URL(urlStr), "utf-8");
    }

    public static HashMap<String, String> getLinks(String html) throws Exception {
        HashMap<String, String> result = new HashMap<String, String>();

        ArrayList<String> links = removeTagType("a", html).removals;

        for (String link : links) {
            // Anchors whose markup contains a bracket span are skipped entirely.
            if (!link.contains("<span>[</span>")) {
                // The destination is taken as the value of the anchor's first double-quoted
                // attribute, whatever that attribute is.
                String hrefStart = link.substring(link.indexOf("\"") + 1);

                String destination = hrefStart.substring(0, hrefStart.indexOf("\"")).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "").replace("\t", " ");
                // Text runs from the first '>' after that value to the first "</a>", so any inner
                // tags stay in it as raw markup.
                String content = hrefStart.substring(hrefStart.indexOf(">") + 1, hrefStart.indexOf("</a>")).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "").replace("\t", " ");

                // When two anchors share a destination, the later anchor's text replaces the
                // earlier one.
                result.put(destination, content);
            }
        }

        return result;
    }

    public static class TagTypeRemoveResult {
        public String html;
        public ArrayList<String> removals = new ArrayList<String>();
    }

    public static TagTypeRemoveResult removeTagType(String tagName, String html) throws Exception {
        return removeTagType(tagName, html, "");
    }

    // Cuts every matching element (including nested elements of the same tag) out of the HTML,
    // tracking nesting depth to find the matching closing tag.
    public static TagTypeRemoveResult removeTagType(String tagName, String html, String afterTagName) throws Exception {
        // The trailing space means a bare tag such as "<div>" with no attributes is never matched
        // as an opening.
        String beginning = new StringBuilder("<").append(tagName).append(" ").toString();
        String ending = new StringBuilder("</").append(tagName).append(">").toString();
        TagTypeRemoveResult result = new TagTypeRemoveResult();

        // Each pass searches from the start again, because the matched element has just been cut
        // out of html.
        for (int tagStart = html.indexOf(new StringBuilder(beginning).append(afterTagName).toString()); tagStart != -1; tagStart = html.indexOf(new StringBuilder(beginning).append(afterTagName).toString())) {
            int curDepth = 1;
            String nextHTMLSnippet = html;
            // Starting one past tagStart keeps the opening tag already found from being counted
            // again. offset holds the absolute end position in html.
            int nextStart = tagStart + 1;
            int nextEnd = -1;
            int offset = nextStart;

            while (curDepth > 0) {
                nextHTMLSnippet = nextHTMLSnippet.substring(nextStart);
                nextStart = nextHTMLSnippet.indexOf(beginning);
                nextEnd = nextHTMLSnippet.indexOf(ending);

                if (nextEnd == -1) {
                    throw new Exception(new StringBuilder("No ending <").append(tagName).append("> element found.").toString());
                }

                // The closing tag wins when it comes first or no opening follows. For "<a x>t</a>"
                // at 0, the snippet "a x>t</a>" has nextEnd 5, so nextStart becomes 9, offset
                // becomes 10, and depth drops to 0.
                if (nextStart == -1 || nextEnd < nextStart) {
                    nextStart = nextEnd + ending.length();
                    --curDepth;
                } else {
                    // This steps past the nested opening so the next substring does not find it
                    // again.
                    ++nextStart;
                    ++curDepth;
                }

                offset += nextStart;
            }

            result.removals.add(html.substring(tagStart, offset));
            html = new StringBuilder(html.substring(0, tagStart)).append(html.substring(offset, html.length())).toString();
        }

        result.html = html;

        return result;
    }
}
