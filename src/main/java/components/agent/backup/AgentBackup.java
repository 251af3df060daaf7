/*
 * Creates the agent's backup archives and ships them. A database dump is written only when the
 * config enables it and the data store supports it, and it is saved as a timestamped .tgz under
 * the archive path. The config directory is archived when that option is set. Upload and source
 * cleanup happen only if at least one archive was made in this run. Old archives are then pruned
 * by prefix on every run.
 */
package components.agent.backup;

import components.agent.interfaces.IAgentHandlers;
import components.base.log.LogManager;
import components.common.backup.BackupUtil;
import components.core.configuration.BackupConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentBackup extends BackupUtil {

	public AgentBackup(final BackupConfig targetConfig, final String targetAgent) {
		super(targetConfig, targetAgent);
	}

	public void runBackup(final IAgentHandlers agentHandlers) throws Exception {
		final BackupConfig targetConfig = (BackupConfig) this.getTargetConfig();
		boolean addedItems = false;

		LogManager.logger.getLog().info("Running Agent DataBackup");

		// Both the config flag and the store's own supportsBackup must be true, so a store without
		// backup support is skipped silently even when backups are enabled.
		if (targetConfig.isBackupDatabase() && agentHandlers.getStoreHandler().getStore()
				.getDataStore().supportsBackup) {
			LogManager.logger.getLog().info("--> Running Agent Database Backup");
			final DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The stamp has one-second resolution, so two runs within the same second produce the
			// same name.
			final String archiveName = new String("agentDB_" + format.format(new Date()) + ".tgz");
			agentHandlers.getStoreHandler().getStore().getDataStore().backupDatabase(this
					.getArchivePath() + "/" + archiveName);
			// Only the bare file name is registered; the base class resolves it against the
			// archive path used just above.
			this.addArchive(archiveName);
			LogManager.logger.getLog().info("--> Agent Database Backup generated");
			addedItems = true;
		}

		if (targetConfig.isBackupConfig()) {
			LogManager.logger.getLog().info("--> Running Agent Config Backup");
			this.buildArchive("agentConfig_", agentHandlers.getConfigHandler().getSystemConfig()
					.getConfigPath());
			LogManager.logger.getLog().info("--> Agent Config Backup generated");
			addedItems = true;
		}

		if (addedItems) {
			this.uploadArchives();
			LogManager.logger.getLog().info("--> Backup Archives uploaded");
			this.cleanArchiveSources();
		}

		// Pruning runs even when nothing new was created.
		final List<String> prefixes = new ArrayList<>();

		prefixes.add("agentDB_");
		prefixes.add("agentConfig");
		this.cleanArchives(prefixes);

		LogManager.logger.getLog().info("Finished Agent DataBackup");
	}
}
