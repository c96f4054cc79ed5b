/*
 * Tests App by running its main entry point on local HTML files with standard output captured and
 * checking the printed JSON, and by calling its tag-removal and link-extraction helpers directly.
 * The JSON checks cut the output at fixed markers such as "],\"primary\":" and "],[", so they
 * depend on the exact key order and compact formatting that main prints.
 */
package com.calmetra.utilities.wikilinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

public class AppTest
{
    /**
     * Restores the original System.out in finally, so a throwing main does not leave later tests
     * printing into this buffer; the bytes are decoded with the platform default charset.
     */
    private static String runMain(String url) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            App.main(new String[] { url });
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void mainSplitsHatnoteLinksFromLeadLinks() {
        String json = runMain(new File("stubs/wiki/Data_science.html").toURI().toString());
        assertTrue(json, json.startsWith("{\"run_success\":true,\"captions\":[["));
        // The marker is the outer array's closing bracket, so captions ends "[B]" and primary
        // starts with "],\"primary\":".
        String captions = json.substring(0, json.indexOf("],\"primary\":"));
        String primary = json.substring(captions.length());
        String first = captions.substring(0, captions.indexOf("],["));
        // With captions "[[A],[B]", second is "],[B]", so the exact match below also shows there
        // are just two caption groups.
        String second = captions.substring(first.length());
        assertTrue(first.contains("{\"word\":\"information science\",\"path\":\"/wiki/Information_science\"}"));
        assertTrue(first.contains("{\"word\":\"data analysis\",\"path\":\"/wiki/Data_analysis\"}"));
        assertEquals("],[{\"word\":\"Data Science Journal\",\"path\":\"/wiki/Data_Science_Journal\"}]", second);
        assertTrue(primary.contains("{\"word\":\"statistical methods\",\"path\":\"/wiki/Statistics\"}"));
        assertTrue(primary.contains("{\"word\":\"computing\",\"path\":\"/wiki/Computing\"}"));
        assertTrue(primary.contains("{\"word\":\"data\",\"path\":\"/wiki/Data\"}"));
        assertTrue(primary.contains("{\"word\":\"\\\"big data\\\"\",\"path\":\"/wiki/Big_data\"}"));
        // Hatnote targets, citation anchors and the other listed pages must all be absent from the
        // lead links.
        for (String gone : new String[] { "Computer_science", "Machine_learning", "cite_note", "History_of_computing", "Information_science", "Data_analysis", "Data_Science_Journal" }) {
            assertFalse(gone, primary.contains(gone));
        }
    }

    @Test
    public void mainPrintsFailureAsOneJSONLine() {
        String json = runMain(new File("no-such-page.html").toURI().toString());
        assertTrue(json, json.startsWith("{\"run_success\":false,\"stack_trace\":\"java.io.FileNotFoundException"));
        // The stack trace's tabs and line breaks must not appear raw, so the failure stays one
        // line.
        assertFalse(json.contains("\t"));
        assertFalse(json.contains("\n"));
    }

    @Test
    public void removeTagTypeCutsEachElementWithItsNestedOnes() throws Exception {
        // The outer table is cut together with its nested one, leaving "a" + "d" + "f".
        App.TagTypeRemoveResult res = App.removeTagType("table", "a<table x><table y>b</table>c</table>d<table z>e</table>f");
        assertEquals("adf", res.html);
        assertEquals("<table x><table y>b</table>c</table>", res.removals.get(0));
        assertEquals("<table z>e</table>", res.removals.get(1));
        assertEquals(2, res.removals.size());
        // An opening tag with no closing tag must throw with this message.
        try {
            App.removeTagType("table", "a<table x>b");
            fail();
        } catch (Exception e) {
            assertEquals("No ending <table> element found.", e.getMessage());
        }
    }

    @Test
    public void getLinksSkipsCitationsKeepsLastTextAndEscapesQuotes() throws Exception {
        // The "#cite_note-1" link is dropped, "/wiki/A" keeps its last text, and quotes are
        // backslash-escaped, giving two entries.
        HashMap<String, String> links = App.getLinks("<a href=\"/wiki/A\">first</a> <a href=\"#cite_note-1\"><span>[</span>1<span>]</span></a>"
                + " <a href=\"/wiki/A\" title=\"A\">last</a> <a href=\"/wiki/Q\">say \"q\"</a>");
        assertEquals(2, links.size());
        assertEquals("last", links.get("/wiki/A"));
        assertEquals("say \\\"q\\\"", links.get("/wiki/Q"));
    }
}
