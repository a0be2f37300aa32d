/*
 * Holds the FTP connection details for one upload target. Jackson annotations on fields, getters
 * and setters map them to the keys FTP_HOST, FTP_USER, FTP_PASS and FTP_UPLOAD_PATH. fileType has
 * no FTP_ key and only changes what getUploadPath returns.
 */
package com.belmevik.swingftpuploader.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EndPoint
	{
	private String fileType=null;
	
	@JsonProperty ("FTP_HOST")
	private String host;

	@JsonProperty ("FTP_USER")
	private String username;

	@JsonProperty ("FTP_PASS")
	private String password;

	@JsonProperty ("FTP_UPLOAD_PATH")
	private String uploadPath;
	
	public EndPoint()
		{
		}

	public EndPoint(String host, String username, String password,
	                String uploadPath)
		{
		this.host = host;
		this.username = username;
		this.password = password;
		this.uploadPath = uploadPath;
		}

	@Override
	public String toString()
		{
		// The password is left out of this text, and fileType prints as null until it is set.
		String line = "EndPoint(host="+host+",username="+username+",uploadPath="+uploadPath+",fileType="+fileType+")";
		return line;
		}
	
	@JsonProperty ("FTP_HOST")
	public String getHost()
		{
		return host;
		}

	@JsonProperty ("FTP_USER")
	public String getUsername()
		{
		return username;
		}

	@JsonProperty ("FTP_PASS")
	public String getPassword()
		{
		return password;
		}

	@JsonProperty ("FTP_UPLOAD_PATH")
	public String getUploadPath()
		{
		// With uploadPath "/srv", "audio" gives "/srv/audios/" and "video" gives "/srv/videos/".
		// Any other value, including null or "Audio", returns "/srv" unchanged because the
		// comparison is exact. Jackson reads this getter, so serializing writes the suffixed path
		// under FTP_UPLOAD_PATH.
		if ("audio".equals(fileType))
			{
			return uploadPath + "/audios/";
			}
		else if ("video".equals(fileType))
			{
			return uploadPath + "/videos/";
			}
		else
			{
		return uploadPath;}
		}
	
	public String getFileType ()
		{
		return this.fileType;
		}

	public void setFileType (String fileType)
		{
		this.fileType = fileType;
		}

	@JsonProperty ("FTP_HOST")
	public void setHost (String host)
		{
		this.host = host;
		}

	@JsonProperty ("FTP_USER")
	public void setUsername (String username)
		{
		this.username = username;
		}

	@JsonProperty ("FTP_PASS")
	public void setPassword (String password)
		{
		this.password = password;
		}

	@JsonProperty ("FTP_UPLOAD_PATH")
	public void setUploadPath (String uploadPath)
		{
		this.uploadPath = uploadPath;
		}
	}
