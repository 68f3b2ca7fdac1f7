/*
 * Copies files from remote FTP directories into local directories through Commons VFS. For each
 * session config it checks the local directory, takes the shared VFS manager, builds options
 * carrying passive mode and the user's credentials, and resolves the remote directory URL, which
 * opens the connection. It then lists that directory and copies each regular file whose name fully
 * matches the session's regex. A finally block closes the start object and its file system.
 * Failures surface as RuntimeException, and usePassiveModeFtp is the only state shared across
 * sessions.
 */
package com.privomex.mule.components.ftp;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.vfs.AllFileSelector;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystem;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.UserAuthenticator;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.auth.StaticUserAuthenticator;
import org.apache.commons.vfs.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs.provider.local.LocalFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDestinationFileFTPComponent {
    protected static Logger logger = LoggerFactory.getLogger(MultiDestinationFileFTPComponent.class);

    /**
     * Read each time a session's options are built, so a change affects only sessions started
     * afterwards.
     */
    private boolean usePassiveModeFtp = true;

    /**
     * Sets whether passive mode is used for FTP connections (true by
     * default).
     * 
     * @param usePassiveModeFtp
     *            the new usePassiveModeFtp
     */
    public void setUsePassiveModeFtp(boolean usePassiveModeFtp) {
        this.usePassiveModeFtp = usePassiveModeFtp;
    }


    /**
     * Ftps files from hosts.
     * 
     * @param ftpSessions
     *            the ftp sessions
     */
    public void ftpFilesFromHosts(List<FtpSessionConfig> ftpSessions) {
        // Hosts run one after another in list order; an exception from any host propagates and the
        // hosts after it are not processed.
        for (FtpSessionConfig ftpSessionConfig : ftpSessions) {
            ftpFilesFromHost(ftpSessionConfig);
        }
    }

    /**
     * Ftp Multiple Files from a remote host to a local directory - for one
     * host
     * 
     * @param ftpSessionConfig
     *            the ftp session
     */
    void ftpFilesFromHost(FtpSessionConfig ftpSessionConfig) {
        Pattern filePattern = null;
        FileSystemManager fsManager = null;
        FileSystemOptions opts = null;
        FileObject fileObject = null;
        String connectionUrl = null;

        // Runs before any remote work, so a missing local directory fails without connecting; it
        // checks existence only, not that the path is a directory.
        validateLocalDirExists(ftpSessionConfig);

        fsManager = getFileSystemManager();
        // The domain is passed as null, so only the user and password from the config are used.
        UserAuthenticator auth = new StaticUserAuthenticator(null, ftpSessionConfig.getUser(),
            ftpSessionConfig.getPassword());
        opts = new FileSystemOptions();

        initializeFileSystemConfigBuilder(opts);
        connectionUrl = getConnectionUrl(ftpSessionConfig);
        setUserCredentials(opts, auth);

        // Compiled before connecting, so an invalid regex throws PatternSyntaxException with no
        // connection open.
        filePattern = Pattern.compile(ftpSessionConfig.getRegexFilePatternString());

        // Called outside the try, so if resolving fails there is no file object and nothing for
        // the finally block to release.
        fileObject = getStartingPathOnRemoteServer(ftpSessionConfig, fsManager, opts, connectionUrl);

        try {
            FileObject[] children = getDirectoryListing(fileObject, connectionUrl);

            fetchFile(ftpSessionConfig, filePattern, fsManager, children);
        } finally {
            // The start directory shares the children's file system, so releasing it closes the
            // connection also when the listing is empty or the fetch fails.
            cleanUpAndRelease(fileObject, fsManager);
        }
    }

    protected void cleanUpAndRelease(FileObject src, FileSystemManager fsManager) {
        FileSystem fs = null;
        try {
            // A failed close is only logged, so the file system below is still closed.
            src.close();
        } catch (FileSystemException e) {
            logger.error("FileSystemException during cleanUpAndRelease() {} ", e);
        }
        // Closing the file system through the manager is what releases the FTP connection for this
        // session.
        fs = src.getFileSystem();
        fsManager.closeFileSystem(fs);
    }

    protected void validateLocalDirExists(FtpSessionConfig sessionConfig) {
        File localDirFile = new File(sessionConfig.getLocalDirAbsolutePath());
        if (!localDirFile.exists()) {
            throw new IllegalArgumentException("Local directory does not exist: "
                    + sessionConfig.getLocalDirAbsolutePath());
        }
    }

    protected FileObject[] getDirectoryListing(FileObject fileObject, String connectionUrl) {
        FileObject[] children;
        try {
            // Only the top level is listed, and a FileSystemException here is rethrown with the
            // connection URL in its message.
            children = fileObject.getChildren();
        } catch (FileSystemException ex) {
            throw new RuntimeException("Error collecting directory listing of " + connectionUrl, ex);
        }
        return children;
    }

    protected FileObject getStartingPathOnRemoteServer(FtpSessionConfig sessionConfig,
        FileSystemManager fsManager, FileSystemOptions opts, String connectionUrl) {
        FileObject fileObject = null;
        //### Resolve a file (Actually connect to the remote host.)
        try {
            fileObject = fsManager.resolveFile(connectionUrl, opts);
            logger.info("Connection successfully established to {}", connectionUrl);
        } catch (FileSystemException ex) {
            // The message names only the remote directory, not the host.
            throw new RuntimeException("Error parsing path " + sessionConfig.getRemoteDir(), ex);
        }
        return fileObject;
    }

    protected void setUserCredentials(FileSystemOptions opts, UserAuthenticator auth) {
        try {
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
        } catch (FileSystemException ex) {
            throw new RuntimeException("setUserAuthenticator failed", ex);
        }
    }

    private void initializeFileSystemConfigBuilder(FileSystemOptions opts) {
        // Sets passive mode on this session's options object only, leaving the builder singleton
        // unchanged.
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, usePassiveModeFtp);
    }


    private String getConnectionUrl(FtpSessionConfig sessionConfig) {
        // The remote directory is appended after one slash with no encoding, so it is taken as a
        // path relative to the FTP login directory.
        return "ftp://" + sessionConfig.getHost() + "/" + sessionConfig.getRemoteDir();
    }

    protected FileSystemManager getFileSystemManager() {
        FileSystemManager fsManager;
        try {
            // VFS.getManager returns the process-wide manager, so closing one session's file
            // system leaves it usable for the next host.
            fsManager = VFS.getManager();
        } catch (FileSystemException ex) {
            throw new RuntimeException("failed to get fsManager from VFS", ex);
        }
        return fsManager;
    }

    protected void fetchFile(FtpSessionConfig sessionConfig, Pattern filePattern,
        FileSystemManager fsManager, FileObject[] children) {
        //### Copy each matching remote file into the local directory.
        for (FileObject f : children) {
            try {
                // Uses the platform separator, so on Unix a base name report.csv gives
                // /report.csv, which is appended to the local directory path.
                String relativePath = File.separatorChar + f.getName().getBaseName();
                if (f.getType() == FileType.FILE) {
                    logger.debug("Examining remote file " + f.getName());
                    logger.debug("remote file name:" + f.getName().getBaseName());
                    // matches() needs the whole base name to match, so the pattern .*\.csv accepts
                    // report.csv but not report.csv.bak.
                    if (filePattern.matcher(f.getName().getBaseName()).matches()) {
                        String localUrl = "file://" + sessionConfig.getLocalDirAbsolutePath() + relativePath;
                        logger.debug("localUrl: {}", localUrl);
                        String standardPath = sessionConfig.getLocalDirAbsolutePath() + relativePath;
                        // true, now make a copy of the file locally...
                        logger.debug("Standard local path is {}", standardPath);
                        logger.debug("Base File for fsManager is: {}", fsManager.getBaseFile());
                        // The cast relies on the file scheme resolving through the local provider.
                        LocalFile localFile = (LocalFile) fsManager.resolveFile(fsManager.getBaseFile(), localUrl);
                        logger.debug("Resolved local file name: {}", localFile.getName());

                        // Creates the local parent folder when it does not exist yet, before
                        // copying into it.
                        if (!localFile.getParent().exists()) {
                            localFile.getParent().createFolder();
                        }
                        logger.info("### Retrieving file ###");
                        localFile.copyFrom(f, new AllFileSelector());
                    } else {
                        logger.debug("  Filename does not match, skipping file ." + relativePath);
                    }
                } else {
                    // Folders and other non-file entries are skipped, so subdirectories are not
                    // searched.
                    logger.debug("Ignoring non-file " + f.getName()); //TODO: add recursion to support depth
                }
            } catch (FileSystemException ex) {
                // Any VFS failure for one entry, whether during the type check, the resolve or the
                // copy, stops the loop and skips the remaining entries, while the caller's finally
                // block still releases the connection.
                throw new RuntimeException("Error getting file type for " + f.getName(), ex);
            }
        }
    }

}
