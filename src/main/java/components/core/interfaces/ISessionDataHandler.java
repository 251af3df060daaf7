package components.core.interfaces;

/** Access to the data cached per backend session. */
public interface ISessionDataHandler
{
	/**
	 * One cache per session id; the result for an unknown id depends on the implementation.
	 */
	CacheData getSessionCache(String sessionId);
}
