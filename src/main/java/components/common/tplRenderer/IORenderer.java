package components.common.tplRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A template file format that is read row by row and written line by line.
 */
public interface IORenderer
{
	void openIn(InputStream in) throws IOException;

	void readHeader() throws IOException;

	/** reads the next row into the field values, false at the end of the input */
	boolean readLine() throws IOException;

	/** number of the row read last */
	int getLine();

	void closeIn() throws IOException;

	/**
	 * The implementations here close a stream they opened by path on closeOut.
	 */
	void openOut(String path) throws IOException;

	/**
	 * A stream passed in stays the caller's: closeOut flushes it and leaves it open.
	 */
	void openOut(OutputStream out) throws IOException;

	/** writes the current field values as a line */
	void renderLine() throws IOException;

	/** writes the current field values as a line in the color (e.g. "RED", "DARK BLUE") where the format has colors */
	void renderLine(String color) throws IOException;

	void closeOut() throws IOException;
}
