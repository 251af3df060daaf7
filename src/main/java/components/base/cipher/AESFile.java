package components.base.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encrypted streams (AES/CBC/PKCS5Padding); the random 16 byte IV is written in front of the data.
 */
public class AESFile
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** @return a stream that encrypts everything written to it into out; closing it closes out */
	public static OutputStream encryptOutputStream(OutputStream out, Key key) throws IOException, GeneralSecurityException
	{
		byte[] iv = Utils.randomByteString(16);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		// The IV must come before the ciphertext, because decryptInputStream reads exactly these
		// 16 bytes first.
		out.write(iv);
		// The last padded block is written only when the returned stream is closed.
		return new CipherOutputStream(out, cipher);
	}

	/** @return a stream that decrypts what it reads from in (written by encryptOutputStream) */
	public static InputStream decryptInputStream(InputStream in, Key key) throws IOException, GeneralSecurityException
	{
		byte[] iv = in.readNBytes(16);
		// Fewer than 16 bytes means the stream ends before the IV is complete.
		if (iv.length != 16) throw new IOException("Encrypted stream too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		return new CipherInputStream(in, cipher);
	}

	private static Key aesKey(Key key)
	{
		// Keys of another algorithm are rewrapped from their raw bytes, which must be 16, 24 or 32
		// bytes long for AES.
		return "AES".equals(key.getAlgorithm()) ? key : new SecretKeySpec(key.getEncoded(), "AES");
	}
}
