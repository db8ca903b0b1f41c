/*
 * Stateful HTTP client on HttpURLConnection that keeps cookies between requests and holds one
 * response at a time: address, status, type, charset and body. Each public request method sets the
 * url field and calls request. request clears the old response, sends stored cookies and the user
 * agent, writes any POST data, then reads the status, headers and body. Forms in the body are
 * parsed only on demand. submitForm resolves relative actions against the last page fetched.
 */
package com.pelroza.http;

import com.pelroza.collection.CollectionMap;
import com.pelroza.utils.HttpConstants;
import com.pelroza.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.jetbrains.annotations.NonNls;

public class HttpClient implements HttpConstants
{
	private static final Log log = LogFactory.getLog(HttpClient.class);

	/**
	 * A null store makes the manager use its in-memory default store, which lives as long as this
	 * client.
	 */
	private CookieManager cookieManager;
	private String userAgent;
	private URL url;
	private byte[] content;
	private String contentEncoding;
	private String contentType;
	private int responseCode;
	private List<HtmlForm> forms=new ArrayList<HtmlForm>();
	/**
	 * True once the current body has been scanned for forms. reset clears it, so the next getForms
	 * call parses the new response.
	 */
	private boolean parsed;

	public HttpClient()
	{
		cookieManager=new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent=userAgent;
	}

	public URL getUrl()
	{
		return url;
	}

	public String getContentEncoding()
	{
		return contentEncoding;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getContentString()
	{
		// Falls back to the platform default charset when no charset was given or the given name
		// is unsupported.
		if (contentEncoding!=null)
		{
			try
			{
				return new String(content,contentEncoding);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return new String(content);
	}

	public byte[] getContent()
	{
		return content;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	private void reset()
	{
		content=null;
		contentType=null;
		contentEncoding=null;
		forms.clear();
		parsed=false;
		responseCode=0;
	}

	public static String buildQueryString(CollectionMap<String, String> parameters) throws UnsupportedEncodingException
	{
		StringBuilder postData=new StringBuilder(20*parameters.getChildrenCount());
		for (String key : parameters.keySet())
		{
			for (String value : parameters.get(key))
			{
				// Null values, such as those of unchecked boxes, are left out. Each pair is UTF-8
				// URL-encoded: key "a b" with value "x&y" becomes a+b=x%26y.
				if (value!=null)
				{
					if (postData.length()>0) postData.append('&');
					postData.append(URLEncoder.encode(key,"UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(value,"UTF-8"));
				}
			}
		}
		return postData.toString();
	}

	public int doGetRequest(@NonNls String url) throws IOException
	{
		return doGetRequest(url, true);
	}

	public int doGetRequest(@NonNls String url, CollectionMap<String, String> parameters) throws IOException
	{
		// A null map sends no query. An empty map still appends a bare question mark.
		this.url=new URL(url+(parameters!=null ? "?"+buildQueryString(parameters) : ""));
		return request("GET",null,true);
	}

	public int doPostRequest(@NonNls String url, CollectionMap<String, String> parameters) throws IOException
	{
		this.url=new URL(url);
		// Passes false, so a redirect answering a POST is returned as its own status instead of
		// being followed.
		return request("POST",parameters,false);
	}

	public int doGetRequest(@NonNls String url, boolean followRedirects) throws IOException
	{
		this.url=new URL(url);
		return request("GET",null,followRedirects);
	}

	public int submitForm(HtmlForm form) throws IOException
	{
		// Resolves the action against the last fetched address, so relative actions work. An
		// earlier request must already have set this.url.
		URL url=new URL(this.url, form.getAction());
		// Any method other than GET, including a missing one, is sent as POST.
		if ("GET".equalsIgnoreCase(form.getMethod()))
		{
			return doGetRequest(url.toString(), form.getValues());
		}
		else
		{
			return doPostRequest(url.toString(), form.getValues());
		}
	}

	private int request(@NonNls String requestMethod, CollectionMap<String, String> parameters, boolean followRedirects) throws IOException
	{
		log.debug("Perform request: url="+url+"; method="+requestMethod);
		reset();

		HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		connection.setRequestMethod(requestMethod);
		connection.setInstanceFollowRedirects(followRedirects);
		sendHeaders(connection);
		// Parameters go in the request body as a form-encoded query string; only POST requests
		// pass them.
		if (parameters!=null)
		{
			connection.setDoOutput(true);
			Writer writer=new OutputStreamWriter(connection.getOutputStream());
			writer.write(buildQueryString(parameters));
			writer.flush();
			writer.close();
		}

		// Reading the status completes the exchange. It must come before connection.getURL, which
		// reflects a followed redirect only after the response has been read.
		responseCode=connection.getResponseCode();
		// The address of the page fetched, after any redirect followed; forms are submitted relative to it
		url=connection.getURL();

		log.debug("Response code: "+responseCode);

		retrieveHeaders(connection);


		// An error status has its body on the error stream, which is null when there is none
		InputStream input=responseCode>=400 ? connection.getErrorStream() : connection.getInputStream();
		try
		{
			ByteArrayOutputStream output=new ByteArrayOutputStream();
			int bytesRead;
			byte[] buffer=new byte[4096];
			// A null error stream leaves content as an empty array rather than null.
			while (input!=null && (bytesRead=input.read(buffer))!=-1)
			{
				output.write(buffer,0,bytesRead);
			}
			content=output.toByteArray();
		}
		finally
		{
			if (input!=null) input.close();
			connection.disconnect();
		}
		return responseCode;
	}

	private void sendHeaders(HttpURLConnection connection) throws IOException
	{
		try
		{
			// Asks the cookie manager for the Cookie headers that match the target address and
			// adds each one. On a bad URI the stack trace is printed and the request goes out
			// without cookies.
			Map<String,List<String>> headerMap=cookieManager.get(connection.getURL().toURI(),Collections.<String,List<String>>emptyMap());
			for (String headerName : headerMap.keySet())
			{
				for (String headerValue : headerMap.get(headerName))
				{
					log.debug("Send cookie: "+headerName);
					connection.addRequestProperty(headerName,headerValue);
				}
			}
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		if (!StringUtils.isEmpty(userAgent))
		{
			connection.setRequestProperty("User-agent",userAgent);
		}
	}

	private void retrieveHeaders(HttpURLConnection connection) throws IOException
	{
		String contentType=connection.getContentType();
		if (contentType!=null)
		{
			// Splits at the first semicolon only, so "text/html; charset=UTF-8" gives type
			// text/html and encoding UTF-8. A charset that is not the first parameter, or is
			// written in another case, is not picked up.
			String[] parts=contentType.split(";",2);
			if (parts.length>0)
			{
				this.contentType=parts[0].trim();
			}
			if (parts.length==2)
			{
				// The parameter usually follows the semicolon after a space
				String parameter=parts[1].trim();
				if (parameter.startsWith("charset="))
				{
					this.contentEncoding=parameter.substring(8);
				}
			}
			log.debug("Content type: "+this.contentType);
			log.debug("Content encoding: "+this.contentEncoding);
		}

		try
		{
			cookieManager.put(connection.getURL().toURI(),connection.getHeaderFields());
		}
		catch (URISyntaxException e)
		{
			log.error("Error parsing cookies",e);
		}
	}

	public List<HtmlForm> getForms()
	{
		// The flag is set before parsing, so a failed parse is not retried. The list then stays
		// empty until the next request.
		if (!parsed)
		{
			parsed=true;
			parseHtml();
		}
		return forms;
	}

	public HtmlForm getForm(@NonNls String name)
	{
		for (HtmlForm form : getForms())
		{
			// The argument must not be null. The lookup returns the first form in page order whose
			// name equals it.
			if (name.equals(form.getName())) return form;
		}
		return null;
	}

	private void parseHtml()
	{
		Parser parser=new Parser();
		try
		{
			parser.setInputHTML(getContentString());
			NodeList formTags=parser.parse(new NodeClassFilter(FormTag.class));
            for (int i=0;i<formTags.size();i++)
			{
				forms.add(new HtmlForm((FormTag)formTags.elementAt(i)));
			}
		}
		catch (ParserException e)
		{
			log.error("Error parsing HTML content",e);
		}
	}
}
