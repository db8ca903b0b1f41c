/*
 * Node filter for an htmlparser traversal: it accepts a tag when one of the space-separated words
 * in its CLASS attribute equals the given name exactly.
 */
package com.pelroza.html;

import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Tag;

public class CssClassFilter implements NodeFilter
{
    protected String className;

    public CssClassFilter(String className)
    {
        this.className=className;
    }

    @Override
    public boolean accept(Node node)
    {
        if (node instanceof Tag)
        {
            Tag tag=(Tag)node;
            Attribute attribute=tag.getAttributeEx("CLASS");
            if (attribute!=null && className!=null)
            {
                // Splits only on single spaces, so a tab-separated list stays one word. A null
                // class name matches nothing.
                String[] cssClasses=attribute.getValue().split(" ");
                for (String cssClass : cssClasses)
                {
                    if (className.equals(cssClass)) return true;
                }
            }
        }
        return false;
    }
}
