package com.belmevik.swingftpuploader.config;

import com.belmevik.swingftpuploader.main.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Conversion settings bound from the "conversion" properties.
 */
@Component
@ConfigurationProperties("conversion")
@EnableConfigurationProperties
public class ConversionConfig
{   	
    /**
     * Bound from conversion.dual and false when unset. It decides how many profile entries
     * getConversionProfiles returns.
     */
    private boolean dual;
    /** Global conversion options */
    private Map<String,String> options = new LinkedHashMap<>();
    /** Conversion profiles by id. Uses ordered hash table for client display. */
    private Map<String,Profile> profiles = new LinkedHashMap<>();
 
	private static final Logger logger = LoggerFactory.getLogger(ConversionConfig.class);
	private static final Config config = Config.instance();

	/**
	 * Returns the live map, so changes made by callers alter this bean's profiles.
	 */
	public Map<String, Profile> getProfiles()
    {
        return profiles;
    }

    public boolean isDual()
    {
        return dual;
    }
    public void setDual(boolean dual) 
    {
        this.dual = dual;
    }

	/**
	 * Gets a list of "profiles" for the given profile kind.
	 * @param id the profile id
	 * @return list of all profiles for the given id. There will either be a list with one entry,
	 *         or two entries, depending on what is currently set in the config to manage dual transcodings
	 */
	public List<ProfileData> getConversionProfiles(String id)
	{
		// LinkedHashMap.get(null) returns null rather than throwing, so this lookup can come
		// before the id check.
		Profile p = profiles.get(id);
	boolean fDebug = Config.isDebug();
	String sDebug = fDebug ? "on" : "off";
	logger.info("debug is "+sDebug);
    if (fDebug)
	{
		logger.info("Conversion Profiles--");
		if (p == null)
		{
			logger.info("ERROR: profile is NULL.");
		}
		else
		{
			logger.info(p.toString());
		}
	}
    
    // A null or unknown id yields an empty list, never null.
    if (id == null)
    {
    		if (fDebug) logger.info("getConversionProfiles id is NULL");
        return Collections.emptyList();
    }
    
    if (fDebug) logger.info("getConversionProfiles id is "+id);
    
    if (p == null)
    {
        return Collections.emptyList();
    }
    
		List<ProfileData> profileList = p.getList();
		
		if (profileList == null)
		{
			if (fDebug) logger.info("ProfileList is NULL");

		}
		else
		{
			// Runs whether or not debug is on. A profile with an empty list throws
			// IndexOutOfBoundsException here.
			ProfileData profileData = profileList.get(0);
			if (profileData == null)
			{
				if (fDebug) logger.info("ProfileData[0] is NULL");			
			}
			else
			{
				if (fDebug) logger.info("ProfileData[0] = "+profileData.toString());
			}
		}
		
		// Without dual, only entry 0 is returned, e.g. one of two entries. With dual, a read-only
		// view of every entry is returned. Neither result can be resized.
		return (!dual)
            ? Arrays.asList(p.getList().get(0))
            : Collections.unmodifiableList(p.getList());
	}

    public Map<String,String> getOptions()
    {
        return options;
    }
}
