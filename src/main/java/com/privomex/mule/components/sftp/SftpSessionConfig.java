package com.privomex.mule.components.sftp;

import com.privomex.mule.components.ftp.FtpSessionConfig;

/**
 * Class to encapsulate all of the connections information required to establish an SFTP connection, as well as information about the files that will be downloaded during
 * the SFTP operation
 */
public class SftpSessionConfig extends FtpSessionConfig {

}
