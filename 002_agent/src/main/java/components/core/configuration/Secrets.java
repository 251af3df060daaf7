package components.core.configuration;

/**
 * Masks secrets in the copies of settings sent to the GUI; the GUI sends the mask back for an unchanged secret.
 */
final class Secrets
{
	static final String MASK = "############";

	private Secrets()
	{
	}

	static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	static String mask(String secret)
	{
		return isEmpty(secret) ? secret : MASK;
	}
}
