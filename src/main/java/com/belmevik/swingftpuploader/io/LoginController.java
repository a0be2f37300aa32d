package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.main.Constants;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The web API's answer to the login call, and the process-wide login state. The singleton exists
 * from the start, so callers may read it before the login; setInstance copies a login answer
 * into it, so references taken earlier see the new state.
 */
public class LoginController
{
	private static final LoginController instance = new LoginController();

	@JsonProperty("status")
	private String status;

	@JsonProperty("app_domain")
	private String appDomain;

	@JsonProperty("api1")
	private String api1;

	@JsonProperty("api2_audio")
	private String api2Audio;

	@JsonProperty("api2_video")
	private String api2Video;

	@JsonProperty("api3")
	private String api3;

	private String user;
	private String pass;

	public static LoginController getInstance()
	{
		return instance;
	}

	public void setInstance(LoginController loginController)
	{
		instance.status = loginController.status;
		instance.appDomain = loginController.appDomain;
		instance.api1 = loginController.api1;
		instance.api2Audio = loginController.api2Audio;
		instance.api2Video = loginController.api2Video;
		instance.api3 = loginController.api3;
		instance.user = loginController.user;
		instance.pass = loginController.pass;
	}

	public static String getUrl()
	{
		return CallAPIFactory.getLoginUrl();
	}

	public static String getApiKey()
	{
		return Constants.LPAPIKEY;
	}

	public String getStatus()
	{
		return status;
	}

	public String getAppDomain()
	{
		return appDomain;
	}

	public String getApi1()
	{
		return api1;
	}

	/**
	 * Address for the metadata of an audio or a video upload.
	 */
	public String getApi2(boolean audio)
	{
		return audio ? api2Audio : api2Video;
	}

	public String getApi3()
	{
		return api3;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	/**
	 * @param pass the password hash sent with the login
	 */
	public void setPass(String pass)
	{
		this.pass = pass;
	}
}
