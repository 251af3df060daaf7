package components.common.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;

/**
 * Writes QR codes as PNG images (ZXing).
 */
public class QRCode
{
	/**
	 * The image is 250 by 250 pixels.
	 */
	private static final int size = 250;

	/** writes the text as QR code PNG image to the stream */
	public static void generateQr(String text, OutputStream out) throws Exception
	{
		// encode throws when the text does not fit in a QR code.
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size), "PNG", out); //$NON-NLS-1$
	}
}
