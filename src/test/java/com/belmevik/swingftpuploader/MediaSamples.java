/*
 * Writes short media files with FFmpeg through JavaCV, for tests that need input that really
 * decodes: an MP4 with H.264 video and AAC sound, a raw H.264 stream with no sound, and an MP3.
 * Each frame is a gray ramp shifted by its index, and the audio blocks continue one 440 Hz sine
 * wave, so the content changes over time and the length follows the requested seconds. main writes
 * a 4-second 640 by 360 clip and a 3-second song into the folder named by its first argument.
 */
package com.belmevik.swingftpuploader;

import java.io.File;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Writes small media files for the tests: a moving gray pattern with a tone.
 */
public class MediaSamples {

    public static File video(File file, int seconds, int width, int height) throws Exception {
        // The last constructor argument is the audio channel count; one gives mono sound.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 1)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setFrameRate(25);
            recorder.setSampleRate(44100);
            recorder.setVideoBitrate(400000);
            recorder.start();
            // 25 frames per second, each followed by 44100 / 25 = 1764 samples, so sound and
            // picture have the same length; 4 seconds gives 100 frames and 176400 samples.
            for (int i = 0; i < seconds * 25; i++) {
                recorder.record(pattern(width, height, i), avutil.AV_PIX_FMT_BGR24);
                recorder.recordSamples(44100, 1, tone(44100 / 25, i));
            }
        }
        return file;
    }

    /**
     * A raw H.264 stream without sound, whose container reports no length.
     */
    public static File rawVideo(File file, int seconds) throws Exception {
        // Zero audio channels, so the stream carries video only.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 320, 240, 0)) {
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(25);
            recorder.start();
            for (int i = 0; i < seconds * 25; i++) {
                recorder.record(pattern(320, 240, i), avutil.AV_PIX_FMT_BGR24);
            }
        }
        return file;
    }

    private static Frame pattern(int width, int height, int index) {
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        java.nio.ByteBuffer pixels = (java.nio.ByteBuffer) frame.image[0];
        // All three bytes of a pixel get the same value, its pixel index p / 3 plus 5 per frame,
        // which makes the image gray; the byte cast wraps past 255, so pixel 100 of frame 2 is 110
        // in every channel.
        for (int p = 0; p < pixels.capacity(); p++) {
            pixels.put(p, (byte) (p / 3 + index * 5));
        }
        return frame;
    }

    public static File audio(File file, int seconds) throws Exception {
        // One audio channel, mono.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1)) {
            recorder.setFormat("mp3");
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
            recorder.setSampleRate(44100);
            recorder.setAudioBitrate(128000);
            recorder.start();
            // Ten blocks of 4410 samples make one second at 44100 Hz, so 3 seconds is 30 blocks.
            for (int i = 0; i < seconds * 10; i++) {
                recorder.recordSamples(44100, 1, tone(4410, i));
            }
        }
        return file;
    }

    private static ShortBuffer tone(int samples, int block) {
        ShortBuffer buffer = ShortBuffer.allocate(samples);
        for (int s = 0; s < samples; s++) {
            // The phase counts samples from the start of the file, block * samples + s, so each
            // block picks up the sine where the last one ended; the amplitude of 8000 stays well
            // inside the 16-bit range.
            buffer.put((short) (8000 * Math.sin((block * samples + s) * 2 * Math.PI * 440 / 44100)));
        }
        // flip sets the limit to the samples written and the position back to zero, so the
        // recorder reads the whole block.
        buffer.flip();
        return buffer;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the output folder, created with its parents if absent.
        new File(args[0]).mkdirs();
        video(new File(args[0], "clip.mp4"), 4, 640, 360);
        audio(new File(args[0], "song.mp3"), 3);
    }
}
