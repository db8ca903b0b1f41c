/*
 * Static helpers that gather nodes matching a CSS selector through CssNodeFilter, either below a
 * composite tag or across a parser's input, and that tidy text taken from HTML.
 */
package com.pelroza.html;

import com.pelroza.utils.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlUtils
{
    private HtmlUtils()
    {
    }

    /**
     * Returns the first match in collection order, or null when nothing matches.
     */
    public static Node findFirst(CompositeTag tag, String cssSelector)
    {
        NodeList list=new NodeList();
        tag.collectInto(list, new CssNodeFilter(cssSelector));
        if (list.size()>0)
        {
            return list.elementAt(0);
        }
        return null;
    }

    public static NodeList findAll(CompositeTag tag, String cssSelector)
    {
        NodeList list=new NodeList();
        tag.collectInto(list, new CssNodeFilter(cssSelector));
        return list;
    }

    public static Node findFirst(Parser parser, String cssSelector) throws ParserException
    {
        NodeList list=parser.parse(new CssNodeFilter(cssSelector));
        if (list.size()>0)
        {
            return list.elementAt(0);
        }
        return null;
    }

    /**
     * Entities are decoded first, so &nbsp; becomes U+00A0 and is then turned into a plain space
     * before trimming. Null stays null.
     */
    public static String trimUnescape(String text)
    {
        if (text==null) return null;
		text=StringEscapeUtils.unescapeHtml(text);
		text=text.replace('\u00a0',' ');
		return StringUtils.trimString(text);
	}
}
