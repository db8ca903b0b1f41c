/*
 * Models an HTML form as its action, method and name plus a multimap of field values, filled
 * either from a parsed form tag or by hand. Values are kept per name in insertion order. A null
 * value marks a field that is listed but has nothing to send. HttpClient submits these forms after
 * resolving the action against the page address.
 */
package com.pelroza.http;

import com.pelroza.collection.ListMap;

import java.util.List;

import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.jetbrains.annotations.NonNls;

public class HtmlForm
{
    private String action;
    private String method;
    private String name;
    /**
     * One name can hold several values, for example several checked boxes that share a name.
     */
    private ListMap<String, String> values=new ListMap<String, String>();

    HtmlForm(FormTag formTag)
    {
        action=formTag.getFormLocation();
        method=formTag.getFormMethod();
        name=formTag.getFormName();
        NodeList inputTags=formTag.getFormInputs();
        for (int j=0; j<inputTags.size(); j++)
        {
            InputTag inputTag=(InputTag)inputTags.elementAt(j);
            // A control without a name is not submitted
            if (inputTag.getAttribute("name")==null) continue;
            String type=inputTag.getAttribute("type");
            // An unchecked checkbox or radio is kept with a null value, so its name stays listed.
            // A checked one contributes its value attribute.
            if ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type))
            {
                if (inputTag.getAttributeEx("checked")!=null)
                {
                    values.add(inputTag.getAttribute("name"), inputTag.getAttribute("value"));
                }
                else
                {
                    values.add(inputTag.getAttribute("name"), null);
                }
            }
            else if (!"submit".equalsIgnoreCase(type))
            {
                values.add(inputTag.getAttribute("name"), inputTag.getAttribute("value"));
            }
        }
    }

    public HtmlForm(String action, String method)
    {
        this.action=action;
        this.method=method;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action=action;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method=method;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public ListMap<String, String> getValues()
    {
        return values;
    }

    @Override
	public String toString()
    {
        StringBuilder text=new StringBuilder();
        text.append("<form");
        if (name!=null) text.append(" name=\"").append(name).append("\"");
        if (action!=null) text.append(" action=\"").append(action).append("\"");
        if (method!=null) text.append(" method=\"").append(method).append("\"");
        text.append(">\n");
        for (String key : values.keySet())
        {
            for (String value : values.get(key))
            {
                text.append("\t<input name=\"").append(key).append("\"");
                if (value!=null)
                {
                    text.append(" value=\"").append(value).append("\"");
                }
                text.append("/>\n");
            }
        }
        text.append("</form>");
        return text.toString();
    }

	/**
	 * Replaces every value stored under the name with this single one.
	 */
	public void setValue(@NonNls String name, @NonNls String value)
	{
		values.remove(name);
		values.add(name,value);
	}
}
