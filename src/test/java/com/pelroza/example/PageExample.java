package com.pelroza.example;

import com.pelroza.html.HtmlUtils;
import com.pelroza.http.HtmlForm;
import com.pelroza.http.HttpClient;

import org.htmlparser.Parser;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.util.NodeList;

/**
 * Fetches a page, prints its forms and, given a CSS selector, the text of the nodes it selects in the body.
 * Usage: PageExample URL [SELECTOR]
 */
public class PageExample
{
    public static void main(String[] args) throws Exception
    {
        HttpClient client=new HttpClient();
        // args[0] must be given; the selector in args[1] is optional.
        client.doGetRequest(args[0]);
        System.out.println("Response code: "+client.getResponseCode());
        System.out.println("Content type: "+client.getContentType()+"; charset: "+client.getContentEncoding());
        for (HtmlForm form : client.getForms())
        {
            System.out.println(form);
        }
        if (args.length>1)
        {
            // The body is parsed again from the decoded content string; forms come from the client
            // itself.
            Parser parser=Parser.createParser(client.getContentString(), null);
            // The selector is applied only inside the first body tag.
            NodeList nodes=HtmlUtils.findAll((CompositeTag)HtmlUtils.findFirst(parser, "body"), args[1]);
            for (int i=0; i<nodes.size(); i++)
            {
                // Prints each match's text, descendants included, with entities decoded and
                // trimmed.
                System.out.println(HtmlUtils.trimUnescape(nodes.elementAt(i).toPlainTextString()));
            }
        }
    }
}
