package components.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a file into numbered parts of a maximum size (name.001, name.002, ...), to be joined by concatenation.
 */
public class FileSplitter
{
	/** @return true if the file is larger than maxSize bytes */
	public static boolean needsSplitting(String fileName, int maxSize)
	{
		return new File(fileName).length() > maxSize;
	}

	/** @return the paths of the parts written beside the file, in order */
	public static List<String> splitFile(String fileName, int maxSize) throws IOException
	{
		List<String> parts = new ArrayList<>();
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(fileName))
		{
			int read = 0;
			// read becomes -1 only at the end of the input. Each pass writes one part, so maxSize
			// must be positive.
			while (read >= 0)
			{
				String part = String.format("%s.%03d", fileName, parts.size() + 1);
				long written = 0;
				try (OutputStream out = new FileOutputStream(part))
				{
					// Each read is capped to what the part still takes, so no part exceeds
					// maxSize. For example, 20000 bytes with maxSize 8192 give 8192, 8192 and
					// 3616.
					while (written < maxSize && (read = in.read(buffer, 0, (int) Math.min(buffer.length, maxSize - written))) > 0)
					{
						out.write(buffer, 0, read);
						written += read;
					}
				}
				// The last pass, or an empty input, writes an empty part, which is deleted. An
				// empty file yields no parts.
				if (written == 0) new File(part).delete();
				else parts.add(part);
			}
		}
		return parts;
	}
}
