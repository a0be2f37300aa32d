/*
 * Keeps MediaInfo entries in insertion order and finds them by exact ts match with a linear scan;
 * duplicates are allowed.
 */
package com.belmevik.swingftpuploader.control;

import java.util.ArrayList;

public class MediaList {

  protected ArrayList<MediaInfo> controlList;
  
  /**
   * Package-private, so only code in the control package can create a list.
   */
  MediaList(){
  	  controlList = new ArrayList<MediaInfo>();
  }

  public ArrayList<MediaInfo> getControlList(){
  	  return controlList;
  }

  public void add (MediaInfo mediaInfo){
  	  controlList.add(mediaInfo);
  }

  public MediaInfo get (int index){
  	  return controlList.get(index);
  }

  public int getCount(){
  	  return controlList.size();
  }
  
  /**
   * Returns the first entry whose ts equals the argument, or null; a null ts on either side makes
   * compareTo throw NullPointerException.
   */
  public MediaInfo find (String ts){
  	MediaInfo mediaInfo;
    int n = getCount();
    for (int i=0; i<n; i++){
      mediaInfo = controlList.get(i);
      if (mediaInfo.getTs().compareTo(ts) == 0){
        return mediaInfo;
      }
    }
    return null;
  }

  /**
   * Collects every match in list order into a new list, which is empty, not null, when nothing
   * matches.
   */
  public ArrayList getEntries (String ts){
  	MediaInfo mediaInfo;
    ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
    int n = getCount();
    for (int i=0; i<n; i++){
      mediaInfo = controlList.get(i);
      if (mediaInfo.getTs().compareTo(ts) == 0){
        mediaList.add(mediaInfo);
      }
    }
    return mediaList;
  }

}
