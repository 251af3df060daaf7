package components.core.configuration;

import components.base.utils.StringUtils;

/**
 * Masks secrets in the copies of settings sent to the GUI; the GUI sends the mask back for an unchanged secret.
 */
final class Secrets
{
	static final String MASK = "############";

	private Secrets()
	{
	}

	static String mask(String secret)
	{
		// Null and empty are returned unchanged, so an unset secret stays recognisable as unset.
		return StringUtils.isNullOrEmpty(secret) ? secret : MASK;
	}
}
