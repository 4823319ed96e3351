/*
 * Starts an Apache FtpServer on a fixed port and an Apache MINA SSHD server with the SFTP
 * subsystem on a free port, once for the whole class, each serving its own temporary folder. Each
 * test then gets a connector, connects it and passes it to exercise, which runs every upload,
 * list, download, move and delete and checks the results by reading the served folder on disk. The
 * SFTP test also covers host key checking: it points user.home at a temporary folder and writes
 * the server's key into known_hosts before a login can succeed.
 */
package net.prisavex.core.connection.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sky.utils.report.JasperFileItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.prisavex.core.connection.HostProperty;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/** FTPConnector over FTP and SFTP, against servers started here on loopback; both must behave alike. */
public class FTPConnectorTest {

	/**
	 * Shared by both tests: ftpRoot and sftpRoot are what the servers serve, while local holds the
	 * host key, the substitute home folder and files written on the client side.
	 */
	static File ftpRoot, sftpRoot, local;
	static FtpServer ftpServer;
	static SshServer sftpServer;

	@BeforeClass
	public static void startServers() throws Exception {
		ftpRoot = Files.createTempDirectory("ftp").toFile();
		sftpRoot = Files.createTempDirectory("sftp").toFile();
		local = Files.createTempDirectory("local").toFile();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// A fixed port, which ftpFromHostProperty passes through setHostPort.
		listener.setPort(2121);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppw");
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		// Without WritePermission the server would refuse the uploads, moves and deletes made in
		// exercise.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The user is saved before createServer, so the only account the FTP login can use is this
		// one.
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();

		sftpServer = SshServer.setUpDefaultServer();
		sftpServer.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; the tests read it back with getPort once the
		// server has started.
		sftpServer.setPort(0);
		// The host key is generated into local/hostkey; its public half is what sftpFromArguments
		// writes into known_hosts.
		sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(local, "hostkey").toPath()));
		// Only the pair sftpuser and sftppw is accepted, which the wrong-password attempt relies
		// on.
		sftpServer.setPasswordAuthenticator((name, password, session) -> "sftpuser".equals(name) && "sftppw".equals(password));
		sftpServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Remote paths resolve inside sftpRoot, so "/in/sub" lands in sftpRoot/in/sub, where
		// exercise looks for it.
		sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
		sftpServer.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
	}

	@Test(timeout = 60000)
	public void ftpFromHostProperty() throws Exception {
		HostProperty host = new HostProperty("FTP");
		host.setProvider("nftp");
		host.setProtocol("passive");
		host.setHostName("127.0.0.1");
		host.setHostPort(2121);
		host.setUserName("ftpuser");
		host.setPassword("ftppw");
		// Provider "nftp" must map to the plain FTP connector, and the connection details come
		// through the HostProperty overload of connect.
		FTPConnector connector = FTPConnector.getInstance(FTPConnector.Provider.getValue(host.getProvider()));
		assertTrue(connector instanceof NormalFTPConnector);
		assertTrue(connector.connect(host));
		exercise(connector, ftpRoot);
	}

	@Test(timeout = 60000)
	public void sftpFromArguments() throws Exception {
		FTPConnector connector = FTPConnector.getInstance(FTPConnector.Provider.sftp);
		assertTrue(connector instanceof SecureFTPConnector);
		String home = System.getProperty("user.home");
		// SecureFTPConnector reads known_hosts under user.home, so it is pointed at local, which
		// has no .ssh folder yet; the first connect must therefore fail, and the finally restores
		// the real value.
		System.setProperty("user.home", local.getPath());
		try {
			// the server's key must stand in ~/.ssh/known_hosts
			assertFalse(connector.connect("127.0.0.1", sftpServer.getPort(), "sftpuser", "sftppw", FTPConnector.Protocol.passive));
			// Takes the public half of the first host key the server loaded.
			PublicKey key = sftpServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
			// known_hosts writes a host on a port other than 22 as "[host]:port", followed by the
			// key in its text form.
			FileUtils.writeStringToFile(new File(local, ".ssh/known_hosts"), "[127.0.0.1]:" + sftpServer.getPort() + " " + PublicKeyEntry.toString(key) + "\n", StandardCharsets.UTF_8);
			// A fresh instance with a wrong password still fails, even though the key is now
			// known.
			assertFalse(FTPConnector.getInstance(FTPConnector.Provider.sftp).connect("127.0.0.1", sftpServer.getPort(), "sftpuser", "wrong", FTPConnector.Protocol.passive));
			// The first connector is reused after its refused attempt, so a failed connect must
			// leave the instance usable.
			assertTrue(connector.connect("127.0.0.1", sftpServer.getPort(), "sftpuser", "sftppw", FTPConnector.Protocol.passive));
		} finally {
			System.setProperty("user.home", home);
		}
		// known_hosts is read only during connect, so the exercise can run after user.home is
		// restored.
		exercise(connector, sftpRoot);
	}

	private static List<String> names(List<FTPFile> files) {
		List<String> names = new ArrayList<String>();
		for (FTPFile file : files) names.add(file.getName());
		return names;
	}

	/**
	 * Drives one connected connector through every operation and disconnects it at the end; root
	 * is the folder the server serves, used to check results straight on disk.
	 */
	private void exercise(FTPConnector connector, File root) throws Exception {
		File source = new File(local, "source.txt");
		FileUtils.writeStringToFile(source, "from a path", StandardCharsets.UTF_8);
		// One upload per overload; the third uses "in/sub" with no leading slash, which only lands
		// in the same folder because each call returns home.
		assertTrue(connector.upload("/in/sub", "a.txt", source.getPath()));
		assertTrue(connector.upload("/in/sub", "b.txt", IOUtils.toInputStream("from a stream, longer", StandardCharsets.UTF_8)));
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.write("part".getBytes(StandardCharsets.UTF_8));
		// The 4 is the byte length of "part".
		assertTrue(connector.upload("in/sub", "c.txt", new CommonsMultipartFile(new JasperFileItem(part, "c.txt", 4, "text/plain"))));
		assertEquals("from a path", FileUtils.readFileToString(new File(root, "in/sub/a.txt"), StandardCharsets.UTF_8));
		assertEquals("part", FileUtils.readFileToString(new File(root, "in/sub/c.txt"), StandardCharsets.UTF_8));
		// Times are set straight on disk: b (1500000000000) is the oldest, then a (1600000000000),
		// then c (1700000000000), which fixes the expected order by date.
		new File(root, "in/sub/a.txt").setLastModified(1600000000000L);
		new File(root, "in/sub/b.txt").setLastModified(1500000000000L);
		new File(root, "in/sub/c.txt").setLastModified(1700000000000L);

		List<FTPFile> byName = connector.getList("/in/sub");
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names(byName));
		// 11 is the byte length of "from a path"; with b at 21 and c at 4, ascending size gives c,
		// a, b.
		assertEquals(11, byName.get(0).getSize());
		assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), names(connector.getList("/in/sub", FTPUtil.SORTING_TYPE_FILENAME, FTPUtil.SORTING_DIRECTION_DESC)));
		assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), names(connector.getList("/in/sub", FTPUtil.SORTING_TYPE_FILESIZE, FTPUtil.SORTING_DIRECTION_ASC)));
		assertEquals(Arrays.asList("b.txt", "a.txt", "c.txt"), names(connector.getList("/in/sub", FTPUtil.SORTING_TYPE_LASTMODIFIED, FTPUtil.SORTING_DIRECTION_ASC)));
		assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), names(connector.getList("/in/sub", FTPUtil.SORTING_TYPE_LASTMODIFIED, FTPUtil.SORTING_DIRECTION_DESC)));
		// /in holds only the folder sub, which must be reported as a directory.
		assertTrue(connector.getList("in").get(0).isDirectory());

		// The name carries the served folder's name, so the FTP and SFTP runs write different
		// local files.
		File downloaded = new File(local, "down/" + root.getName() + ".txt");
		assertTrue(connector.download("/in/sub", "b.txt", downloaded.getPath()));
		assertEquals("from a stream, longer", FileUtils.readFileToString(downloaded, StandardCharsets.UTF_8));
		assertEquals("part", IOUtils.toString(connector.download("/in/sub", "c.txt"), StandardCharsets.UTF_8));
		// a missing file answers at once, and an upload onto a folder's name is refused
		assertFalse(connector.download("/in/sub", "none.txt", new File(local, "none/none.txt").getPath()));
		// The stream download answers null rather than throwing when the file is missing.
		assertNull(connector.download("/in/sub", "none.txt"));
		// sub is already a folder in /in, so writing a file by that name fails and the folder
		// stays as it was.
		assertFalse(connector.upload("/in", "sub", IOUtils.toInputStream("not a folder", StandardCharsets.UTF_8)));
		assertTrue(new File(root, "in/sub").isDirectory());

		// a folder that cannot be made refuses the upload, and a move that cannot be made keeps its source
		assertFalse(connector.upload("/in/sub/c.txt", "x.txt", IOUtils.toInputStream("no folder", StandardCharsets.UTF_8)));
		assertFalse(new File(root, "in/sub/x.txt").exists());
		// The target folder lies under a file, so the move fails before any rename and b.txt stays
		// where it was.
		assertFalse(connector.move("/in/sub", "b.txt", "/in/sub/c.txt", "b.txt"));
		assertFalse(connector.move("/in/sub", "none.txt", "/out", "none.txt"));
		assertTrue(new File(root, "in/sub/b.txt").exists());
		// /out does not exist yet; the move creates it first, and the content travels with the
		// renamed file.
		assertTrue(connector.move("/in/sub", "a.txt", "/out", "moved.txt"));
		assertFalse(new File(root, "in/sub/a.txt").exists());
		assertEquals("from a path", FileUtils.readFileToString(new File(root, "out/moved.txt"), StandardCharsets.UTF_8));
		assertTrue(connector.delete("/out/moved.txt"));
		assertFalse(new File(root, "out/moved.txt").exists());
		// Deleting a missing file returns false.
		assertFalse(connector.delete("/out/none.txt"));
		connector.disconnect();
	}
}
