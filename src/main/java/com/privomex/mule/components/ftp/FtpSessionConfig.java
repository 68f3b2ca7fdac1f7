package com.privomex.mule.components.ftp;

/**
 * Connection information of one FTP host and the files to fetch from it.
 */
public class FtpSessionConfig {

	/** Host name, with its port when it is not the default, e.g. "localhost:2121". */
	private String host;
	private String user;
	/**
	 * Held and returned exactly as set.
	 */
	private String password;
	private String remoteDir;
	/**
	 * Must name an existing folder. The FTP component refuses a missing one with
	 * IllegalArgumentException before connecting.
	 */
	private String localDirAbsolutePath;
	/**
	 * A regular expression on file names. In the example, only top-level matching files are
	 * copied, not those in subfolders.
	 */
	private String regexFilePatternString;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getLocalDirAbsolutePath() {
		return localDirAbsolutePath;
	}

	public void setLocalDirAbsolutePath(String localDirAbsolutePath) {
		this.localDirAbsolutePath = localDirAbsolutePath;
	}

	public String getRegexFilePatternString() {
		return regexFilePatternString;
	}

	public void setRegexFilePatternString(String regexFilePatternString) {
		this.regexFilePatternString = regexFilePatternString;
	}
}
