package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.config.UploadConfig;

/**
 * A video answer for batch uploading.
 */
public class BatchVideoAnswer {
  boolean fCopied;
  boolean fAudio;
  UploadConfig uploadConfig;

  /**
   * Create a video answer from the parameters.
   * @param fCopied
   * @param fAudio
   * @param uploadConfig 
   */
  public BatchVideoAnswer(boolean fCopied, boolean fAudio, 
          UploadConfig uploadConfig) {
    this.fCopied = fCopied;
    this.fAudio = fAudio;
    this.uploadConfig = uploadConfig;
  }

  /**
   * Create an empty video answer.
   */
  public BatchVideoAnswer(){
    // uploadConfig stays null until setUploadConfig is called, so callers of getUploadConfig must
    // handle null. Both flags start false.
    fCopied = false;
    fAudio = false;
    uploadConfig = null;
  }
  
  public void setCopied( boolean fCopied) {
    this.fCopied = fCopied;
  }
  public boolean isCopied() {
    return fCopied;
  }
  public void setAudio(boolean fAudio) {
    this.fAudio = fAudio;
  }
  public boolean isAudio() {
    return fAudio;
  }
  public void setUploadConfig( UploadConfig uploadConfig) {
    this.uploadConfig = uploadConfig;
  }
  public UploadConfig getUploadConfig() {
    return uploadConfig;
  }
}
