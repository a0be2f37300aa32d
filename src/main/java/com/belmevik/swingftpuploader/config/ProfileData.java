package com.belmevik.swingftpuploader.config;

/**
 * One conversion output of a Profile, bound from conversion.profiles.ID.list[n].
 * The bit rate is in kilobits per second.
 */
public class ProfileData
	{
	private String name;
	private int width;
	private int height;
	private int bitRate;

	public String getName()
		{
		return name;
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public int getWidth()
		{
		return width;
		}

	public void setWidth(int width)
		{
		this.width = width;
		}

	public int getHeight()
		{
		return height;
		}

	public void setHeight(int height)
		{
		this.height = height;
		}

	public int getBitRate()
		{
		return bitRate;
		}

	public void setBitRate(int bitRate)
		{
		this.bitRate = bitRate;
		}

	@Override
	public String toString()
		{
		return "name="+name+"\n"
			+"size="+width+"x"+height+"\n"
			+"bitRate="+bitRate+"\n";
		}
	}
