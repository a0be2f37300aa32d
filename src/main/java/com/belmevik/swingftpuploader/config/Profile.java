/*
 * Holds a named list of ProfileData entries and builds a multi-line text of them for logging.
 * ConversionConfig keys profiles by id and reads their entries from this list.
 */
package com.belmevik.swingftpuploader.config;

import com.belmevik.swingftpuploader.main.Config;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profile
	{
	private static final Logger logger = LoggerFactory.getLogger(Profile.class);
	private final transient Config config = Config.instance();

	private String name;
	/**
	 * Starts empty and getList returns it as is, so callers fill it directly.
	 */
	private List<ProfileData> list = new ArrayList<>();

	public String getName()
		{
		return name;
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public List<ProfileData> getList()
		{
		return list;
		}

	@Override
	public String toString()
		{
		boolean fDebug = Config.isDebug();

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Profile: name="+name+"\n");

		List<ProfileData> profileList = list;
		if (profileList == null)
			{
			if (fDebug) logger.debug("ERROR: ProfileList is NULL");
			return stringBuffer.toString();
			}

		// For name "hd" with two entries, the text starts "Profile: name=hd\nProfile List:
		// size=2\n", then each entry's own text follows with no added separator. Null entries are
		// skipped and, with debug on, logged.
		int n = profileList.size();
		stringBuffer.append("Profile List: size="+n+"\n");

		int i = 0;
		for (i = 0; i<n; i++)
			{
			ProfileData profileData = profileList.get(i);
			if (profileData == null)
				{
				if (fDebug) logger.debug("ERROR: ProfileData["+i+"] is NULL");
				}
			else
				{
				stringBuffer.append(profileData.toString());
				}
			}
		return stringBuffer.toString();
		}
	}
