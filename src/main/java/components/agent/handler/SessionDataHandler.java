/*
 * Keeps per-session cache data and server-sent event queues for one agent, each in its own map
 * keyed by session id. The get methods create an entry on first request and return that same
 * object afterwards, until the matching destroy method removes it.
 */
package components.agent.handler;

import components.core.backend.rest.SSEQueue;
import components.core.interfaces.CacheData;
import components.core.interfaces.ISessionDataHandler;

import java.util.HashMap;
import java.util.Map;

public class SessionDataHandler implements ISessionDataHandler {

    /**
     * One CacheData per session id, created lazily by getSessionCache.
     */
    private Map<String, CacheData> sessionCache = new HashMap<>();
    private Map<String, SSEQueue> sessionSSEQueue = new HashMap<>();

    protected String agentId;

    public static ISessionDataHandler getNewInstance(final String agentId) throws Exception {
        final SessionDataHandler d = new SessionDataHandler();
        d.agentId = agentId;
        return d;
    }

    /**
     * Get the session cache, creating it if it does not exist yet
     * @param sessionId
     * @return cache data for the sessions
     */
    @Override
    public CacheData getSessionCache(final String sessionId) {
        // A repeated call for the same id returns the existing cache rather than a new one.
        if (!this.sessionCache.containsKey(sessionId)) {
            this.sessionCache.put(sessionId, new CacheData());
        }
        return this.sessionCache.get(sessionId);
    }

    /**
     * Remove session cache
     * @param sessionId
     */
    public void destroyCache(final String sessionId) {
        if (this.sessionCache.containsKey(sessionId)) {
            // Entries are cleared before removal, so any caller still holding this CacheData sees
            // it empty.
            this.sessionCache.get(sessionId).getCacheEntries().clear();
            this.sessionCache.remove(sessionId);
        }
    }

    public SSEQueue getSessionSSEQueue(final String sessionId) {
        if (!this.sessionSSEQueue.containsKey(sessionId)) {
            this.sessionSSEQueue.put(sessionId, new SSEQueue());
        }
        return this.sessionSSEQueue.get(sessionId);
    }

    public void destroySSEQueue(final String sessionId) {
        // The queue is only dropped from the map, not emptied; unknown ids are ignored.
        if (this.sessionSSEQueue.containsKey(sessionId)) {
            this.sessionSSEQueue.remove(sessionId);
        }
    }
}
