package components.common.backend;

/**
 * The web backend (REST and GUI) of a service.
 */
public interface IBackendService
{
	void initServer();

	void startServer() throws Exception;

	void stopServer() throws Exception;

	void restartServer() throws Exception;

	boolean isStarted();
}
