package components.core.backend;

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
		if (lang == null || lang.isEmpty()) lang = req.getLocale().getLanguage();
		ThreadLocalizer.setLocaleString(lang);
	}
}
