package com.privomex.mule.components.sftp;

import com.privomex.mule.components.ftp.MultiDestinationFileFTPComponent;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.UserAuthenticator;
import org.apache.commons.vfs.auth.StaticUserAuthenticator;
import org.apache.commons.vfs.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDestinationFileSFTPComponent extends MultiDestinationFileFTPComponent {
	protected static Logger logger = LoggerFactory.getLogger(MultiDestinationFileSFTPComponent.class);

	/**
	 * Sessions run in list order; nothing here catches an exception, so one failing session stops
	 * the ones after it.
	 */
	public void sftpFilesFromHosts(List<SftpSessionConfig> sftpSessions) {

		for(SftpSessionConfig sftpSessionConfig : sftpSessions) {
			sftpFilesFromHost(sftpSessionConfig);
		}
	}

	/**
	 * Handles one session: the pattern is applied during fetch, and the remote start directory is
	 * released afterwards, also when its listing is empty or the fetch fails.
	 */
	void sftpFilesFromHost(SftpSessionConfig sftpSessionConfig) {

		Pattern filePattern = null;
		FileSystemManager fsManager = null;
		FileSystemOptions opts = null;
		FileObject fileObject = null;
		String connectionUrl = null;

		validateLocalDirExists(sftpSessionConfig);

		fsManager = getFileSystemManager();
		// The domain is null; only user and password come from the config.
		UserAuthenticator auth = new StaticUserAuthenticator(null, sftpSessionConfig.getUser(), sftpSessionConfig.getPassword());
		opts = new FileSystemOptions();

		initializeFileSystemConfigBuilder(opts);

		connectionUrl = getConnectionUrl(sftpSessionConfig);

		setUserCredentials(opts, auth);

		// Compiled before any remote lookup, so an invalid regex throws before a connection is
		// attempted.
		filePattern = Pattern.compile(sftpSessionConfig.getRegexFilePatternString());

		// Resolved outside the try, so if this call throws there is no start directory to release.
		fileObject = getStartingPathOnRemoteServer(sftpSessionConfig, fsManager, opts, connectionUrl);

		try {
			FileObject[] children = getDirectoryListing(fileObject, connectionUrl);
			fetchFile(sftpSessionConfig, filePattern, fsManager, children);
		} finally {
			cleanUpAndRelease(fileObject, fsManager);
		}
	}

	protected void initializeFileSystemConfigBuilder(FileSystemOptions opts) {
		try {
			// With "yes" the connection needs the host key to be already known; a failure here is
			// only logged and the session goes on.
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");
		} catch (FileSystemException e) {
			logger.error("FileSystemException ", e);
		}
	}

	protected String getConnectionUrl(SftpSessionConfig sessionConfig) {
		return "sftp://" + sessionConfig.getHost() + "/" + sessionConfig.getRemoteDir();
	}
}
