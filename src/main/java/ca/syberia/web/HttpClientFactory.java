/*
 * Wraps a URL string in a GenericHttpClient; a malformed string throws here.
 */
package ca.syberia.web;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpClientFactory
{
	public GenericHttpClient getHttpClient(String url) throws MalformedURLException
	{
		return new GenericHttpClient(new URL(url));
	}
}
