/*
 * Compiles a CSS selector into a tree of htmlparser filters once, in the constructor, and
 * delegates accept to that tree. The scan groups simple selectors into a compound. At each
 * combinator it joins the compound under the context built so far. Commas close an alternative for
 * the final OrFilter.
 */
package com.pelroza.html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasParentFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.filters.TagNameFilter;

/**
 * Accepts the tags that a CSS selector names: a tag name or <code>*</code>, <code>.class</code>, <code>#id</code>,
 * <code>[attr]</code> and <code>[attr=value]</code>, the descendant and child (<code>&gt;</code>) combinators and
 * comma-separated alternatives.
 */
public class CssNodeFilter implements NodeFilter
{
    /**
     * Group 1 is a child or comma combinator with its spaces, tried before the bare whitespace of
     * group 2 so " > " reads as a child step. Group 3 is a tag name or *, groups 4 and 5 a . or #
     * with its name. Group 6 is an attribute whose value is double-quoted (7), single-quoted (8)
     * or bare (9).
     */
    private static final Pattern TOKEN=Pattern.compile("\\s*([>,])\\s*|(\\s+)|([\\w-]+|\\*)|([.#])([\\w-]+)"
                                                        +"|\\[\\s*([\\w-]+)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([\\w-]+))\\s*)?\\]");

    private static final NodeFilter ANY_TAG=new NodeFilter()
    {
        @Override
        public boolean accept(Node node)
        {
            // Skipping end tags means * selects only opening or standalone tags.
            return node instanceof Tag && !((Tag)node).isEndTag();
        }
    };

    private NodeFilter filter;

    public CssNodeFilter(String cssSelector)
    {
        String text=cssSelector.trim();
        List<NodeFilter> alternatives=new ArrayList<NodeFilter>();
        List<NodeFilter> compound=new ArrayList<NodeFilter>();
        NodeFilter context=null;
        boolean child=false;
        Matcher matcher=TOKEN.matcher(text);
        // Because the text is trimmed, an empty selector skips the loop and fails in the final
        // join. Each pass anchors at position, so a character no token covers, such as ":", is
        // rejected.
        for (int position=0; position<text.length(); position=matcher.end())
        {
            matcher.region(position, text.length());
            if (!matcher.lookingAt()) throw unreadable(cssSelector);
            if (matcher.group(1)!=null || matcher.group(2)!=null)
            {
                context=join(compound, context, child, cssSelector);
                // Only ">" leaves child true; a plain space or a comma makes the next step a
                // descendant step.
                child=">".equals(matcher.group(1));
                if (",".equals(matcher.group(1)))
                {
                    alternatives.add(context);
                    context=null;
                }
            }
            else if (matcher.group(3)!=null)
            {
                // A tag name must lead its compound, so "[a]p" is rejected.
                if (!compound.isEmpty()) throw unreadable(cssSelector);
                compound.add("*".equals(matcher.group(3)) ? ANY_TAG : new TagNameFilter(matcher.group(3)));
            }
            else if (".".equals(matcher.group(4)))
            {
                compound.add(new CssClassFilter(matcher.group(5)));
            }
            else if (matcher.group(4)!=null)
            {
                compound.add(new HasAttributeFilter("id", matcher.group(5)));
            }
            else
            {
                // All three are null for a bare [attr], so the filter checks only that the
                // attribute is present.
                String value=matcher.group(7)!=null ? matcher.group(7) : matcher.group(8)!=null ? matcher.group(8) : matcher.group(9);
                compound.add(new HasAttributeFilter(matcher.group(6), value));
            }
        }
        alternatives.add(join(compound, context, child, cssSelector));
        filter=new OrFilter(alternatives.toArray(new NodeFilter[alternatives.size()]));
    }

    /**
     * Turns the simple selectors read since the last combinator into one filter, under the context left of that combinator.
     */
    private static NodeFilter join(List<NodeFilter> compound, NodeFilter context, boolean child, String cssSelector)
    {
        if (compound.isEmpty()) throw unreadable(cssSelector);
        NodeFilter selected=new AndFilter(compound.toArray(new NodeFilter[compound.size()]));
        compound.clear();
        // The array is copied before clear, so the list can be reused for the next compound. For
        // "#main > a", the id filter becomes the context, and a is accepted only when its direct
        // parent has id main; with a space the search goes up through all ancestors.
        return context!=null ? new AndFilter(selected, new HasParentFilter(context, !child)) : selected;
    }

    private static IllegalArgumentException unreadable(String cssSelector)
    {
        return new IllegalArgumentException("Cannot read CSS selector: "+cssSelector);
    }

    @Override
    public boolean accept(Node node)
    {
        return filter.accept(node);
    }
}
