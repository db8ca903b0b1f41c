/*
 * Starts a local HttpServer once for all tests and drives HttpClient against it. Each page echoes
 * the request it received in its first paragraph, so a test reads what the client sent. The page
 * also carries a fixed form for form parsing and submission.
 */
package com.pelroza.http;

import com.pelroza.collection.ListMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HttpClientTest
{
    /**
     * It has checked and unchecked checkboxes, a radio pair with only fr checked, a submit button
     * and an unnamed input, to show which fields a form keeps and sends.
     */
    private static final String FORM="<form name=\"f\" action=\"go\" method=\"post\"><input type=\"text\" name=\"user\" value=\"ann\">"
                                     +"<input type=\"checkbox\" name=\"remember\" value=\"yes\" checked><input type=\"checkbox\" name=\"news\" value=\"yes\">"
                                     +"<input type=\"radio\" name=\"lang\" value=\"en\"><input type=\"radio\" name=\"lang\" value=\"fr\" checked>"
                                     +"<input type=\"submit\" name=\"send\" value=\"Send\"><input type=\"text\" value=\"unnamed\"></form>";

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port; base is then built from the real port.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpClientTest::handle);
        server.start();
        base="http://127.0.0.1:"+server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    /** Answers /redirect with a redirect to /dir/page, and any other path with a page that echoes the request. */
    private static void handle(HttpExchange exchange) throws IOException
    {
        if ("/redirect".equals(exchange.getRequestURI().getPath()))
        {
            exchange.getResponseHeaders().add("Location", "/dir/page");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        // Every page sets a session cookie, so a later request can show the client sending it
        // back.
        exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
        // The echo holds method, URI, first body line, Cookie and User-agent, each "null" when
        // absent; with no body, readLine yields null.
        String echo=exchange.getRequestMethod()+" "+exchange.getRequestURI()+" "+new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine()
                    +" "+exchange.getRequestHeaders().getFirst("Cookie")+" "+exchange.getRequestHeaders().getFirst("User-agent");
        // The é is one ISO-8859-1 byte outside the echo, so getContentString must use the declared
        // charset to equal the manual decoding.
        byte[] page=("<html><body><p>"+echo+"</p>\u00e9"+FORM+"</body></html>").getBytes("ISO-8859-1");
        // /missing serves the same page with 404, showing content is still read on an error
        // status.
        exchange.sendResponseHeaders("/missing".equals(exchange.getRequestURI().getPath()) ? 404 : 200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    private static String echo(HttpClient client)
    {
        String content=client.getContentString();
        // The +3 skips the "<p>" itself.
        return content.substring(content.indexOf("<p>")+3, content.indexOf("</p>"));
    }

    @Test
    public void testGetRequest() throws IOException
    {
        HttpClient client=new HttpClient();
        assertEquals(200, client.doGetRequest(base+"/page?x=1"));
        assertEquals(base+"/page?x=1", client.getUrl().toString());
        assertEquals("text/html", client.getContentType());
        assertEquals("ISO-8859-1", client.getContentEncoding());
        assertEquals(new String(client.getContent(), "ISO-8859-1"), client.getContentString());
        // 23 characters cover "GET /page?x=1 null null" (no body, no cookie yet), cutting off the
        // default User-agent.
        assertEquals("GET /page?x=1 null null", echo(client).substring(0, 23));

        ListMap<String, String> parameters=new ListMap<String, String>();
        parameters.add("q", "a b");
        client.doGetRequest(base+"/page", parameters);
        assertEquals("GET /page?q=a+b", echo(client).substring(0, 15));

        // Redirects are followed by default, and getUrl then reports the target; passing false
        // returns the 302 itself.
        assertEquals(200, client.doGetRequest(base+"/redirect"));
        assertEquals(base+"/dir/page", client.getUrl().toString());
        assertEquals(302, client.doGetRequest(base+"/redirect", false));

        assertEquals(404, client.doGetRequest(base+"/missing"));
        assertEquals("GET /missing", echo(client).substring(0, 12));
    }

    @Test
    public void testPostRequest() throws IOException
    {
        ListMap<String, String> parameters=new ListMap<String, String>();
        parameters.add("a", "1");
        parameters.add("b", "x&y");
        HttpClient client=new HttpClient();
        client.doPostRequest(base+"/post", parameters);
        // Parameters go in insertion order, and the & inside a value is sent as %26.
        assertEquals("POST /post a=1&b=x%26y", echo(client).substring(0, 22));
        // The test expects a POST that gets a redirect to report 302.
        assertEquals(302, client.doPostRequest(base+"/redirect", parameters));
    }

    @Test
    public void testSession() throws IOException
    {
        HttpClient client=new HttpClient();
        client.setUserAgent("pelroza-test");
        client.doGetRequest(base+"/login");
        client.doGetRequest(base+"/account");
        // The cookie set on /login comes back on /account, and the custom user agent makes the
        // whole echo predictable.
        assertEquals("GET /account null session=42 pelroza-test", echo(client));
    }

    @Test
    public void testBuildQueryString() throws IOException
    {
        ListMap<String, String> parameters=new ListMap<String, String>();
        parameters.add("a b", "1");
        parameters.add("c", null);
        parameters.add("a b", "\u00e9=");
        // Both "a b" values stay together under the first key's position, the null-valued c is
        // left out, and é= is encoded as UTF-8 bytes %C3%A9 followed by %3D.
        assertEquals("a+b=1&a+b=%C3%A9%3D", HttpClient.buildQueryString(parameters));
    }

    @Test
    public void testForms() throws IOException
    {
        HttpClient client=new HttpClient();
        client.doGetRequest(base+"/page");
        assertEquals(1, client.getForms().size());
        assertNull(client.getForm("unknown"));
        HtmlForm form=client.getForm("f");
        // The submit button and the unnamed input are absent; unchecked news and the unchecked en
        // radio appear without a value.
        assertEquals("<form name=\"f\" action=\"go\" method=\"post\">\n\t<input name=\"user\" value=\"ann\"/>\n\t<input name=\"remember\" value=\"yes\"/>\n"
                     +"\t<input name=\"news\"/>\n\t<input name=\"lang\"/>\n\t<input name=\"lang\" value=\"fr\"/>\n</form>", form.toString());
    }

    @Test
    public void testSubmitForm() throws IOException
    {
        HttpClient client=new HttpClient();
        client.doGetRequest(base+"/dir/page");
        HtmlForm form=client.getForm("f");
        form.setValue("user", "bob");
        client.submitForm(form);
        // The action "go" resolves against /dir/page to /dir/go. The body carries only the checked
        // fields and user, with user last after setValue.
        assertEquals("POST /dir/go remember=yes&lang=fr&user=bob", echo(client).substring(0, 42));

        // A form built by hand with method get sends its fields as a query string on the current
        // host.
        form=new HtmlForm("/search", "get");
        form.setValue("q", "x");
        client.submitForm(form);
        assertEquals("GET /search?q=x null", echo(client).substring(0, 20));
    }
}
