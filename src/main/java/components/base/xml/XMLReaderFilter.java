package components.base.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that drops the control characters that XML 1.0 does not allow (all below 0x20 except tab, line feed
 * and carriage return), so damaged XML files can still be parsed.
 */
public class XMLReaderFilter extends FilterInputStream
{
	public XMLReaderFilter(InputStream in)
	{
		super(in);
	}

	private static boolean valid(int b)
	{
		return b >= 0x20 || b == 0x09 || b == 0x0A || b == 0x0D || b < 0;
	}

	@Override
	public int read() throws IOException
	{
		int b;
		do b = super.read();
		while (b != -1 && !valid(b));
		return b;
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException
	{
		int read;
		do
		{
			read = super.read(buffer, off, len);
			if (read <= 0) return read;
			int kept = off;
			for (int i = off; i < off + read; i++)
				if (valid(buffer[i])) buffer[kept++] = buffer[i];
			read = kept - off;
		}
		while (read == 0);
		return read;
	}
}
