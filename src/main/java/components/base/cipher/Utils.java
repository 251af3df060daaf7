package components.base.cipher;

import java.security.SecureRandom;

/**
 * Cipher helpers.
 */
public class Utils
{
	/**
	 * One generator is shared by all callers, and SecureRandom may be used from several threads.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** @return length bytes from a secure random generator */
	public static byte[] randomByteString(int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
