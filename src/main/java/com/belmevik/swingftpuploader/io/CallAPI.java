/*
 * Each public call differs only in the name that ends the tracker address; call turns the
 * tracker's twelve fields into a form body in fixed order, posts it over a new HttpURLConnection
 * and reads a 2xx reply as UTF-8 text. The calls block the calling thread until the reply arrives.
 * With Config.isTrack() set, each address is logged with the tracker, and each reply with the call
 * name.
 */
package com.belmevik.swingftpuploader.io;

import com.belmevik.swingftpuploader.main.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**************************************************************************************/
// CallAPI
//
// The upload tracker's calls to the web API. Each call posts the tracker's fields as a
// form and returns the answer text, or null when the site gives no answer.
/**************************************************************************************/
public class CallAPI
{
	private static final Logger logger = LoggerFactory.getLogger(CallAPI.class);

	/**
	 * queue posts to the API address followed by /tracker/queue.
	 */
	public static String queueVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("queue", uploadTracker);
	}

	public static String inquireVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("inquire", uploadTracker);
	}

	public static String queryVideos(UploadTracker uploadTracker) throws IOException
	{
		return call("videos", uploadTracker);
	}

	public static String queryVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("video", uploadTracker);
	}

	public static String resetVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("reset", uploadTracker);
	}

	public static String dequeueVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("dequeue", uploadTracker);
	}

	public static String trackVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("track", uploadTracker);
	}

	public static String encodedVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("encoded", uploadTracker);
	}

	public static String saveVideo(UploadTracker uploadTracker) throws IOException
	{
		return call("save", uploadTracker);
	}

	public static String closeAudio(UploadTracker uploadTracker) throws IOException
	{
		return call("closeaudio", uploadTracker);
	}

	/**
	 * Sleeps for the given milliseconds; an interruption only ends the pause early.
	 */
	public static void wait(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			logger.info("Wait interrupted");
		}
	}

	private static String call(String name, UploadTracker uploadTracker) throws IOException
	{
		// LinkedHashMap keeps insertion order, so the body lists fields as they are put here.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("user", uploadTracker.user);
		// The field named pass carries the tracker's hash, not a password.
		form.put("pass", uploadTracker.hash);
		form.put("video_sequence", String.valueOf(uploadTracker.videoSequence));
		form.put("step", String.valueOf(uploadTracker.step));
		form.put("local_thumbnail", uploadTracker.localThumbnail);
		form.put("video_file", uploadTracker.videoFile);
		form.put("target_thumbnail", uploadTracker.targetThumbnail);
		form.put("source_video", uploadTracker.sourceVideo);
		form.put("title", uploadTracker.title);
		form.put("description", uploadTracker.description);
		form.put("duration", uploadTracker.duration);
		form.put("reupload", String.valueOf(uploadTracker.reupload));

		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet())
		{
			if (body.length() > 0) body.append('&');
			// A null field is sent as an empty value, so every key is always present, e.g. title=.
			String value = field.getValue() == null ? "" : field.getValue();
			// Only values are form-encoded, in UTF-8: "My clip" becomes My+clip; keys go as
			// written.
			body.append(field.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}

		// The base address is looked up again on every call, so a changed api.url system property
		// applies at once.
		String url = CallAPIFactory.getTrackerUrl(name);
		if (Config.isTrack()) logger.info("{} {}", url, uploadTracker);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		// Needed before getOutputStream, which otherwise refuses to send a body.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Accept", "application/json");
		// The body is fully written and closed before getResponseCode sends the request and waits
		// for the reply.
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// Any status outside 200 to 299, such as 404 or 500, yields null and the body is not read.
		if (code < 200 || code > 299)
		{
			logger.info("{} answered {}", url, code);
			return null;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			// Read until end of stream; the whole reply is held in memory before decoding.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) answer.write(buffer, 0, n);
		}
		// Decoded as UTF-8 whatever charset the reply header names.
		String text = new String(answer.toByteArray(), StandardCharsets.UTF_8);
		if (Config.isTrack()) logger.info("{} -> {}", name, text);
		return text;
	}
}
