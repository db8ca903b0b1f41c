/*
 * Parses one fixed page and checks HtmlUtils lookups, each CssNodeFilter selector form, selectors
 * that must be rejected and entity unescaping.
 */
package com.pelroza.html;

import org.htmlparser.Parser;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class HtmlUtilsTest
{
    /**
     * The class "note other" against "notes" checks that .note matches whole class words only; the
     * first a sits inside ul/li and the second directly in the div.
     */
    private static final String PAGE="<html><body><div id=\"main\"><p class=\"note other\"> A&amp;B&nbsp;</p><ul><li><a href=\"x\" title='t'>one</a></li></ul>"
                                     +"<a name=\"top\">two</a></div><p class=\"notes\">three</p></body></html>";

    private static CompositeTag body() throws ParserException
    {
        return (CompositeTag)HtmlUtils.findFirst(Parser.createParser(PAGE, null), "body");
    }

    private static String select(String cssSelector) throws ParserException
    {
        StringBuilder text=new StringBuilder();
        // Texts are joined in document order with a '|' after each, so no match gives "".
        NodeList nodes=HtmlUtils.findAll(body(), cssSelector);
        for (int i=0; i<nodes.size(); i++)
        {
            text.append(HtmlUtils.trimUnescape(nodes.elementAt(i).toPlainTextString())).append('|');
        }
        return text.toString();
    }

    @Test
    public void testFind() throws ParserException
    {
        assertEquals("one", HtmlUtils.findFirst(body(), "div a").toPlainTextString());
        assertNull(HtmlUtils.findFirst(body(), "table"));
        // The first paragraph shows that findAll's texts come back with entities unescaped and
        // edges trimmed.
        assertEquals("A&B|three|", select("p"));
    }

    @Test
    public void testSelectors() throws ParserException
    {
        assertEquals("A&B|", select(".note"));
        assertEquals("A&B|", select("p.other.note"));
        assertEquals("three|", select("*.notes"));
        assertEquals("one|two|", select("#main a"));
        // Only "two" matches, because the other link's parent is li, not the div.
        assertEquals("two|", select("#main > a"));
        assertEquals("one|", select("a[title]"));
        assertEquals("two|", select("[name=\"top\"]"));
        assertEquals("one|", select("ul > li a[href=x]"));
        // Matches from both alternatives come back in document order, not in selector order.
        assertEquals("one|three|", select("li,p.notes"));
        // Each of these must fail: an unsupported pseudo-class, an empty selector, a trailing
        // combinator, a tag after an attribute, and an empty alternative.
        for (String selector : new String[]{"p:first-child", "", "p >", "[a]p", "a,,p"})
        {
            try
            {
                new CssNodeFilter(selector);
                fail(selector);
            }
            catch (IllegalArgumentException e)
            {
                assertEquals("Cannot read CSS selector: "+selector, e.getMessage());
            }
        }
    }

    @Test
    public void testCssClassFilter() throws ParserException
    {
        assertEquals("p", Parser.createParser(PAGE, null).parse(new CssClassFilter("other")).elementAt(0).getText().substring(0, 1));
    }

    @Test
    public void testTrimUnescape()
    {
        // The inner &nbsp; becomes a plain space, while the trailing one is trimmed away.
        assertEquals("A&B <c>", HtmlUtils.trimUnescape(" A&amp;B&nbsp;&lt;c&gt;&nbsp;"));
        assertNull(HtmlUtils.trimUnescape(null));
    }
}
