/*
 * Adds to an SFTP session config the local directories that hold already processed files and a
 * last-modified cutoff date, which the unprocessed-file SFTP component reads for each context.
 */
package com.privomex.mule.components.sftp;

import java.util.Date;
import java.util.List;

public class SftpSessionConfigContext extends SftpSessionConfig {

	private List<String> localContextDirectories;
	private Date localFileLastModifiedDateCutoff;

	public SftpSessionConfigContext() {
		super();
	}

	public Date getLocalFileLastModifiedDateCutoff() {
		return localFileLastModifiedDateCutoff;
	}

	public void setLocalFileLastModifiedDateCutoff(Date localFileLastModifiedDateCutoff) {
		// Stores the given Date reference as is.
		this.localFileLastModifiedDateCutoff = localFileLastModifiedDateCutoff;
	}

	public List<String> getLocalContextDirectories() {
		return localContextDirectories;
	}

	public void setLocalContextDirectories(List<String> localContextDirectories) {
		this.localContextDirectories = localContextDirectories;
	}

}
