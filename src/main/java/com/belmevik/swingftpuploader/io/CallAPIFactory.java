package com.belmevik.swingftpuploader.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the web API addresses. They all start at one setting, "api.url": a JVM system property,
 * or else the key of that name in application.properties.
 */
public class CallAPIFactory
{
	private static final Logger logger = LoggerFactory.getLogger(CallAPIFactory.class);
	private static final String API_URL = "api.url";

	public static String getApiUrl()
	{
		String url = System.getProperty(API_URL);
		if (url != null) return url;
		Properties properties = new Properties();
		try (InputStream in = CallAPIFactory.class.getResourceAsStream("/application.properties"))
		{
			if (in != null) properties.load(in);
		}
		catch (IOException e)
		{
			logger.error("Cannot read application.properties", e);
		}
		return properties.getProperty(API_URL);
	}

	public static String getLoginUrl()
	{
		return getApiUrl() + "/login";
	}

	public static String getLostPasswordUrl()
	{
		return getApiUrl() + "/lostpassword";
	}

	public static String getCodeVerifyUrl()
	{
		return getApiUrl() + "/verifycode";
	}

	public static String getListMediaUrl()
	{
		return getApiUrl() + "/listmedia";
	}

	/**
	 * Address of one tracker call, e.g. "queue" or "track".
	 */
	public static String getTrackerUrl(String call)
	{
		return getApiUrl() + "/tracker/" + call;
	}
}
