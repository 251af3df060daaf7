package components.common.backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for request and response streams.
 */
public class StreamUtils
{
	/** @return the body of the request as text (UTF-8 unless the request names its encoding) */
	public static String getStringFromRequest(HttpServletRequest req) throws IOException
	{
		String enc = req.getCharacterEncoding();
		try (InputStream in = req.getInputStream())
		{
			byte[] body = in.readAllBytes();
			return enc == null ? new String(body, StandardCharsets.UTF_8) : new String(body, enc);
		}
	}
}
