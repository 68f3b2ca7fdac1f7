/*
 * Before any test, seeds target/remote with files, starts an FTP server and an SSH server with
 * SFTP on free local ports, both rooted there with the user example, writes a known_hosts file for
 * the SSH key, and publishes the hosts as system properties before starting the example app. Each
 * test triggers a flow through its vm endpoint and checks which files landed in local folders
 * under target.
 */
package com.privomex.mule.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.privomex.mule.ExampleApp;
import com.privomex.mule.components.ftp.FtpSessionConfig;
import com.privomex.mule.components.ftp.MultiDestinationFileFTPComponent;
import com.privomex.mule.components.sftp.SftpSessionConfigContext;
import com.privomex.mule.components.sftp.UnprocessedFileSFTPComponent;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleMessage;
import org.mule.module.client.MuleClient;

/**
 * The FTP and SFTP pulls of the example, from real servers on localhost.
 */
public class FileTransferFlowsTest {

	private static final File REMOTE = new File("target/remote");
	private static final File SSH_DIR = new File("target/ssh");
	private static FtpServer ftpServer;
	private static SshServer sftpServer;

	@BeforeClass
	public static void startServers() throws Exception {
		// Cleared so the folder listings below hold only files copied in this run.
		FileUtils.deleteDirectory(new File("target/ftp"));
		FileUtils.deleteDirectory(new File("target/sftp"));
		FileUtils.writeStringToFile(new File(REMOTE, "in/a/one.txt"), "one");
		FileUtils.writeStringToFile(new File(REMOTE, "in/a/old.txt"), "old");
		FileUtils.writeStringToFile(new File(REMOTE, "in/a/skip.csv"), "skip");
		FileUtils.writeStringToFile(new File(REMOTE, "in/a/sub/inner.txt"), "inner");
		FileUtils.writeStringToFile(new File(REMOTE, "in/b/two.txt"), "two");

		// Binding to port 0 gets a free port from the system; the socket is closed so the FTP
		// listener can take that number.
		ServerSocket socket = new ServerSocket(0);
		int ftpPort = socket.getLocalPort();
		socket.close();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("example");
		user.setPassword("example");
		// Remote paths such as in/a are relative to this home directory.
		user.setHomeDirectory(REMOTE.getAbsolutePath());
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();

		sftpServer = SshServer.setUpDefaultServer();
		sftpServer.setHost("127.0.0.1");
		// Port 0 lets the server pick one; getPort() gives the real one after start().
		sftpServer.setPort(0);
		sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(SSH_DIR, "host.key").toPath()));
		sftpServer.setPasswordAuthenticator((name, password, session) -> "example".equals(name) && "example".equals(password));
		sftpServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Rooted at the same folder as the FTP user's home, so both servers serve one tree.
		sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(REMOTE.getAbsoluteFile().toPath()));
		sftpServer.start();
		// the known hosts file of this run holds the server's key
		FileUtils.writeStringToFile(new File(SSH_DIR, "known_hosts"), "[localhost]:" + sftpServer.getPort() + " "
				+ PublicKeyEntry.toString(sftpServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
		// The SFTP side looks for known hosts in this folder; one test swaps it for a folder
		// without them.
		System.setProperty("vfs.sftp.sshdir", SSH_DIR.getAbsolutePath());

		System.setProperty("ftp.host", "localhost:" + ftpPort);
		System.setProperty("sftp.host", "localhost:" + sftpServer.getPort());
		// The local destinations must exist beforehand, since a missing local folder is refused.
		for (String local : new String[] {"ftp/a", "ftp/b", "sftp/a", "sftp/b", "sftp/unprocessed", "sftp/processed"}) {
			new File("target", local).mkdirs();
		}
		ExampleApp.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
	}

	private static MuleMessage pull(String flow) throws Exception {
		// send waits for the flow's reply; a failure shows up as its exception payload rather than
		// as a thrown exception.
		return new MuleClient(ExampleApp.start()).send("vm://" + flow, "pull", null);
	}

	private static void assertPulled(String local, String... names) {
		String[] found = new File("target", local).list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(found);
		assertEquals(Arrays.asList(names), Arrays.asList(found));
	}

	@Test
	public void ftpCopiesTheMatchingFilesOfEachSession() throws Exception {
		assertNull(pull("ftpPull").getExceptionPayload());
		// Only the top-level .txt files of in/a are copied; the csv and the subfolder's file are
		// not.
		assertPulled("ftp/a", "old.txt", "one.txt");
		assertPulled("ftp/b", "two.txt");
		assertEquals("two", FileUtils.readFileToString(new File("target/ftp/b/two.txt")));
	}

	@Test
	public void sftpCopiesTheMatchingFilesFromAKnownHostOnly() throws Exception {
		assertNull(pull("sftpPull").getExceptionPayload());
		assertPulled("sftp/a", "old.txt", "one.txt");
		assertPulled("sftp/b", "two.txt");
		// A folder without known_hosts leaves the server's key unknown, so the pull must fail.
		System.setProperty("vfs.sftp.sshdir", new File("target/ssh-unknown").getAbsolutePath());
		try {
			assertNotNull(pull("sftpPull").getExceptionPayload());
		} finally {
			System.setProperty("vfs.sftp.sshdir", SSH_DIR.getAbsolutePath());
		}
	}

	@Test
	public void sftpFetchesOnlyFilesNotProcessedSinceTheCutoff() throws Exception {
		FileUtils.writeStringToFile(new File("target/sftp/processed/one.txt"), "done");
		File old = new File("target/sftp/processed/old.txt");
		FileUtils.writeStringToFile(old, "done long ago");
		// 2 * 24 * 3600 * 1000L is 172,800,000 ms, two days before now; the L makes the last
		// multiply long.
		old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		assertNull(pull("unprocessedSftpPull").getExceptionPayload());
		// one.txt has a fresh processed copy and is skipped; old.txt's copy is older than the
		// cutoff, so only it is fetched again.
		assertPulled("sftp/unprocessed", "old.txt");
	}

	@Test
	public void sftpPullsOfEmptyFoldersCloseTheirSessions() throws Exception {
		File saved = new File("target/remote-saved");
		FileUtils.deleteDirectory(saved);
		// The full remote tree is moved aside and restored in finally, leaving empty in/a and in/b
		// for the pulls.
		FileUtils.moveDirectory(new File(REMOTE, "in"), saved);
		try {
			new File(REMOTE, "in/a").mkdirs();
			new File(REMOTE, "in/b").mkdirs();
			assertNull(pull("sftpPull").getExceptionPayload());
			assertNull(pull("unprocessedSftpPull").getExceptionPayload());
			// Session close can lag the flow's reply, so this polls for up to 5 seconds before
			// asserting none are open.
			for (long end = System.currentTimeMillis() + 5000; !sftpServer.getActiveSessions().isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			}
			assertEquals(0, sftpServer.getActiveSessions().size());
		} finally {
			FileUtils.deleteDirectory(new File(REMOTE, "in"));
			FileUtils.moveDirectory(saved, new File(REMOTE, "in"));
		}
	}

	@Test
	public void missingLocalFoldersProcessedFoldersOrCutoffAreRefusedBeforeConnecting() {
		FtpSessionConfig missingLocal = new FtpSessionConfig();
		// Nothing is expected at localhost:1, so these checks must fail on the configs themselves
		// before any connection is tried.
		missingLocal.setHost("localhost:1");
		missingLocal.setLocalDirAbsolutePath(new File("target/no-such-folder").getAbsolutePath());
		try {
			new MultiDestinationFileFTPComponent().ftpFilesFromHosts(Collections.singletonList(missingLocal));
			fail("a missing local folder was accepted");
		} catch (IllegalArgumentException expected) {
		}
		SftpSessionConfigContext noProcessed = new SftpSessionConfigContext();
		noProcessed.setHost("localhost:1");
		// One context has no local directories, the other no last-modified cutoff.
		noProcessed.setLocalContextDirectories(Collections.<String>emptyList());
		noProcessed.setLocalFileLastModifiedDateCutoff(new Date());
		SftpSessionConfigContext noCutoff = new SftpSessionConfigContext();
		noCutoff.setHost("localhost:1");
		noCutoff.setLocalContextDirectories(Collections.singletonList("target"));
		for (SftpSessionConfigContext context : new SftpSessionConfigContext[] {noProcessed, noCutoff}) {
			try {
				new UnprocessedFileSFTPComponent().sftpUnprocessedFilesFromHosts(Collections.singletonList(context));
				fail("an incomplete context was accepted");
			} catch (RuntimeException e) {
				// Exactly RuntimeException: a subclass such as IllegalArgumentException would fail
				// this check.
				assertEquals(RuntimeException.class, e.getClass());
			}
		}
	}
}
