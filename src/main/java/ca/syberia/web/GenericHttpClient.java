/*
 * Performs one HTTP GET through HttpURLConnection. get opens the connection and records the status
 * code and message. The getters and the body read then use that connection until end drops it.
 */
package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * An HTTP GET of one URL, through the JDK's HttpURLConnection.
 */
public class GenericHttpClient
{
	private final URL m_url;
	private HttpURLConnection m_connection;
	private int m_responseCode;
	private String m_responseMessage;

	GenericHttpClient(URL url)
	{
		m_url = url;
	}

	public void get() throws IOException
	{
		// openConnection sends nothing; getResponseCode makes the request, so the status is known
		// before any body is read.
		m_connection = (HttpURLConnection) m_url.openConnection();
		m_connection.setRequestMethod("GET");
		m_responseCode = m_connection.getResponseCode();
		m_responseMessage = m_connection.getResponseMessage();
	}

	/**
	 * @return true for a 200 answer
	 */
	public boolean isResultOK()
	{
		return m_responseCode == HttpURLConnection.HTTP_OK;
	}

	public int getResponseCode()
	{
		return m_responseCode;
	}

	public String getResponseMessage()
	{
		return m_responseMessage;
	}

	public String getResponseBodyAsString() throws IOException
	{
		// Needs get first and no end yet, since end nulls the connection; for a status of 400 or
		// above, getInputStream throws an IOException.
		InputStream in = m_connection.getInputStream();
		try
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Closes the connection; calling it again does nothing.
	 */
	public void end()
	{
		if (m_connection != null)
			m_connection.disconnect();
		m_connection = null;
	}
}
