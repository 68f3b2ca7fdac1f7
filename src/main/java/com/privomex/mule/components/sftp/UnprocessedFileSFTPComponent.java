/*
 * Fetches over SFTP only the remote files that have no same-named match among recently modified
 * files in local processed directories. For each context it requires the directory list and
 * cutoff, checks local paths, sets up the session as the parent does, lists the remote start
 * directory, collects local files newer than the cutoff minus the look-back time, keeps remote
 * files matching the pattern whose base name is absent among matching local names, and fetches
 * that difference. The look-back field is shared by all contexts.
 */
package com.privomex.mule.components.sftp;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.UserAuthenticator;
import org.apache.commons.vfs.auth.StaticUserAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnprocessedFileSFTPComponent extends MultiDestinationFileSFTPComponent {

	private static Logger logger = LoggerFactory.getLogger(UnprocessedFileSFTPComponent.class);

	/**
	 * Milliseconds subtracted from each context's cutoff date; left at 0 the window starts at the
	 * cutoff itself.
	 */
	private long lookBackTimeForUnprocessedFiles;

	public void setLookBackTimeForUnprocessedFiles(long lookBackTimeForUnprocessedFiles) {
		this.lookBackTimeForUnprocessedFiles = lookBackTimeForUnprocessedFiles;
	}

	public long getLookBackTimeForUnprocessedFiles() {
		return lookBackTimeForUnprocessedFiles;
	}

	public UnprocessedFileSFTPComponent() {
		super();
	}

	public void sftpUnprocessedFilesFromHosts(List<SftpSessionConfigContext> contexts) {
		for (SftpSessionConfigContext c : contexts) {
			sftpUnprocessedFilesFromHost(c, c.getLocalContextDirectories(), c.getLocalFileLastModifiedDateCutoff());
		}
	}

	/**
	 * Both arguments are checked before any I/O: a null or empty directory list and a null cutoff
	 * are rejected.
	 */
	void sftpUnprocessedFilesFromHost(SftpSessionConfig config, List<String> processedFileDir, Date cutoffDate) {
		if (processedFileDir == null || processedFileDir.size() == 0)
			throw new RuntimeException("Local processed directory list is required.");

		if (cutoffDate == null)
			throw new RuntimeException("File last modified date cutoff is required.");

		// Validate the directories we have
		validateLocalDirExists(config.getLocalDirAbsolutePath());
		// Only existence is checked, so a path that exists as a plain file passes here but is
		// skipped when local files are gathered.
		validateLocalDirExists(processedFileDir);

		FileSystemManager fsManager = getFileSystemManager();
		UserAuthenticator auth = new StaticUserAuthenticator(null, config.getUser(), config.getPassword());
		FileSystemOptions opts = new FileSystemOptions();

		initializeFileSystemConfigBuilder(opts);

		String connectionUrl = getConnectionUrl(config);

		setUserCredentials(opts, auth);

		Pattern filePattern = Pattern.compile(config.getRegexFilePatternString());

		FileObject fileObject = getStartingPathOnRemoteServer(config, fsManager, opts, connectionUrl);
		try {
			FileObject[] children = getDirectoryListing(fileObject, connectionUrl);
			File[] localContextFiles = getProcessedFiles(config, processedFileDir, cutoffDate);
			// Fetch receives only the remote files left after removing the names already found
			// locally.
			FileObject[] difference = getSetDifference(children, localContextFiles, filePattern);
			fetchFile(config, filePattern, fsManager, difference);
		} finally {
			// The start directory is released, so the session closes also when the listing is
			// empty, every remote file was already processed, or the fetch fails.
			cleanUpAndRelease(fileObject, fsManager);
		}
	}

	private void validateLocalDirExists(List<String> localDirectories) {
		for (String s : localDirectories) {
			validateLocalDirExists(s);
		}
	}

	private void validateLocalDirExists(String absolutePath) {
		File localDirFile = new File(absolutePath);
		// Throws for the first missing path, leaving later entries unchecked.
		if (!localDirFile.exists())
			throw new IllegalArgumentException("Local directory does not exist: " + localDirFile.getAbsolutePath());
	}

	private File[] getProcessedFiles(SftpSessionConfig config, List<String> processedFileDir, Date cutoffReference) {
		List<File> processedFiles = new ArrayList<File>();
		// A cutoff of 10:00:00 with a look-back of 3,600,000 ms gives 09:00:00.
		long cutoffTime = cutoffReference.getTime() - lookBackTimeForUnprocessedFiles;

		// With acceptOlder false the filter keeps entries modified strictly after cutoffTime,
		// subdirectories included; one stamped exactly at cutoffTime is left out.
		FileFilter fileFilter = new AgeFileFilter(cutoffTime, false);

		for (String dir : processedFileDir) {
			File localDir = new File(dir);
			if (localDir.isDirectory()) {
				// listFiles returns null on an I/O error, which the check below treats like an
				// empty directory.
				File[] localFiles = localDir.listFiles(fileFilter);
				if (localFiles != null && localFiles.length > 0)
					processedFiles.addAll(Arrays.asList(localFiles));

				if (logger.isDebugEnabled()) {
					logger.debug("Local processed directory: " + dir);
					logger.debug("Fetching local files later than " + new Date(cutoffTime));
				}
			}
		}

		// Convert the output format.
		return processedFiles.toArray(new File[processedFiles.size()]);
	}

	/**
	 * Matching is by base name only, so a local file with that name in any processed directory
	 * excludes the remote file, whatever its path or content.
	 */
	private FileObject[] getSetDifference(FileObject[] targetFiles, File[] localContextFiles, Pattern filePattern) {
		List<FileObject> difference = new ArrayList<FileObject>();

		FileObject[] cleanTargetFileArray = filterByFilePattern(targetFiles, filePattern);
		File[] cleanContextFileArray = filterByFilePattern(localContextFiles, filePattern);

		for (FileObject f : cleanTargetFileArray) {
			if (!isFileObjectInArray(f, cleanContextFileArray)) {
				difference.add(f);
			}
		}

		return difference.toArray(new FileObject[difference.size()]);
	}

	private FileObject[] filterByFilePattern(FileObject[] files, Pattern filePattern) {

		List<FileObject> result = new ArrayList<FileObject>();

		if (files != null) {
			for (FileObject f : files) {
				// matches() needs the whole base name to fit, so ".*\.csv" accepts "a.csv" but not
				// "a.csv.bak".
				if (filePattern.matcher(f.getName().getBaseName()).matches()) {
					result.add(f);
				}
			}
		}

		return result.toArray(new FileObject[result.size()]);
	}

	private File[] filterByFilePattern(File[] files, Pattern filePattern) {
		List<File> result = new ArrayList<File>();

		if (files != null) {
			for (File f : files) {
				if (filePattern.matcher(f.getName()).matches()) {
					result.add(f);
				}
			}
		}

		return result.toArray(new File[result.size()]);
	}

	private boolean isFileObjectInArray(FileObject fileObject, File[] files) {

		for (File f : files) {
			// Case-sensitive comparison, so "A.csv" and "a.csv" count as different files.
			if (StringUtils.equals(fileObject.getName().getBaseName(), f.getName()))
				return true;
		}

		return false;
	}
}
