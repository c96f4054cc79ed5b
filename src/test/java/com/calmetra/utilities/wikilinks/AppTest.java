package com.calmetra.utilities.wikilinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

public class AppTest
{
    @Test
    public void removeTagTypeCutsEachElementWithItsNestedOnes() throws Exception {
        App.TagTypeRemoveResult res = App.removeTagType("table", "a<table x><table y>b</table>c</table>d<table z>e</table>f");
        assertEquals("adf", res.html);
        assertEquals("<table x><table y>b</table>c</table>", res.removals.get(0));
        assertEquals("<table z>e</table>", res.removals.get(1));
        assertEquals(2, res.removals.size());
        try {
            App.removeTagType("table", "a<table x>b");
            fail();
        } catch (Exception e) {
            assertEquals("No ending <table> element found.", e.getMessage());
        }
    }

    @Test
    public void getLinksSkipsCitationsKeepsLastTextAndEscapesQuotes() throws Exception {
        HashMap<String, String> links = App.getLinks("<a href=\"/wiki/A\">first</a> <a href=\"#cite_note-1\"><span>[</span>1<span>]</span></a>"
                + " <a href=\"/wiki/A\" title=\"A\">last</a> <a href=\"/wiki/Q\">say \"q\"</a>");
        assertEquals(2, links.size());
        assertEquals("last", links.get("/wiki/A"));
        assertEquals("say \\\"q\\\"", links.get("/wiki/Q"));
    }
}
