/*
 * Holds the settings for one screen recording and derives the temporary output path, the saved
 * file name and the MIME type from them. Defaults are 30 fps, 10,000,000 bit/s (10 Mbit/s), a 3GPP
 * container and H.264 video; width, height and outputName have no defaults and must be set before
 * use.
 */
package com.pelberex.videocapture;

import android.content.Context;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;

import java.io.File;

public class RecordParams {

  public int width;
  public int height;
  public String outputName;
  public int fps = 30;
  public int bitrate = 10 * 1000 * 1000;
  /**
   * Holds a MediaRecorder.OutputFormat value; only MPEG_4 yields .mp4, and any other value is
   * treated as .3gp.
   */
  public int outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
  public int outputEncoder = MediaRecorder.VideoEncoder.H264;

  public static final int OUTPUT_FORMAT_THREE_GPP = MediaRecorder.OutputFormat.THREE_GPP;
  public static final int OUTPUT_FORMAT_MPEG_4 = MediaRecorder.OutputFormat.MPEG_4;

  public static final int ENCODER_H263 = MediaRecorder.VideoEncoder.H263;
  public static final int ENCODER_H264 = MediaRecorder.VideoEncoder.H264;
  public static final int ENCODER_MPEG_4_SP = MediaRecorder.VideoEncoder.MPEG_4_SP;

  public static final String TEMP_VIDEO_FILE_NAME = "VideoCaptureTemp";

  /**
   * Builds the app's external files directory, a separator and the video_folder string, then
   * appends the fixed temp name and the extension. So each recording with the same format
   * overwrites the last one: an MPEG_4 recording always ends in VideoCaptureTemp.mp4.
   */
  public String getOutputFilename(@NonNull Context context) {
    String ext = this.outputFormat == OUTPUT_FORMAT_MPEG_4 ? ".mp4" : ".3gp";
    String outputFolderPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
    outputFolderPath += context.getResources().getString(R.string.video_folder);
    File outputFolder = new File(outputFolderPath);
    // mkdir creates only the last path level and its result is ignored; an existing folder is
    // fine.
    outputFolder.mkdir();
    return outputFolderPath + TEMP_VIDEO_FILE_NAME + ext;
  }

  /**
   * Name used for the public copy, e.g. outputName "clip" with MPEG_4 gives "clip.mp4".
   */
  public String getFilename() {
    String ext = this.outputFormat == OUTPUT_FORMAT_MPEG_4 ? ".mp4" : ".3gp";
    return this.outputName + ext;
  }


  public String getMediaType() {
    String mediaType = "video/*";
    if (outputFormat == RecordParams.OUTPUT_FORMAT_MPEG_4) {
      mediaType = "video/mp4";
    } else if (outputFormat == RecordParams.OUTPUT_FORMAT_THREE_GPP) {
      mediaType = "video/3gp";
    }
    return mediaType;
  }
}
