package com.belmevik.swingftpuploader.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Stream copy for resumed uploads: the remote side already holds the first bytes, so the local
 * stream is read from the restart position on.
 */
public class UtilEx
{
	/**
	 * Skips startPos bytes of source, then copies the rest to dest. The listener gets the totals of
	 * this pass only; the caller adds the restart position. Any I/O failure arrives as a
	 * CopyStreamException that carries it.
	 */
	public static long copyStreamEx(InputStream source, OutputStream dest, int bufSize, long streamSize,
			long startPos, CopyStreamListener listener) throws CopyStreamException
	{
		byte[] buffer = new byte[bufSize > 0 ? bufSize : 65536];
		long total = 0;
		try
		{
			long skipped = 0;
			while (skipped < startPos)
			{
				long n = source.skip(startPos - skipped);
				if (n <= 0) throw new IOException("Cannot skip to restart position " + startPos);
				skipped += n;
			}
			int n;
			while ((n = source.read(buffer)) != -1)
			{
				if (n == 0) continue;
				dest.write(buffer, 0, n);
				total += n;
				if (listener != null) listener.bytesTransferred(total, n, streamSize);
			}
			dest.flush();
			return total;
		}
		catch (IOException e)
		{
			throw new CopyStreamException("IOException caught while copying.", total, e);
		}
	}
}
