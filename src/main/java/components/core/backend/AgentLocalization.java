package components.core.backend;

import components.base.utils.StringUtils;
import components.core.locale.ThreadLocalizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets the language of a REST request's thread: the "lang" parameter, else the browser's language.
 */
public class AgentLocalization
{
	public static void setupLocale(HttpServletRequest req)
	{
		String lang = req.getParameter("lang");
		// Without an Accept-Language header, getLocale gives the server's default locale.
		if (StringUtils.isNullOrEmpty(lang)) lang = req.getLocale().getLanguage();
		ThreadLocalizer.setLocaleString(lang);
	}
}
