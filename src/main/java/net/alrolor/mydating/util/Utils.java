/*
 * Copies one stream into another in 4096-byte chunks until end of stream, leaving both open.
 */
package net.alrolor.mydating.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
	}
}
