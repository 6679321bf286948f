/*
 * Base for Robolectric tests that need a live FTP server. Before each test it starts an Apache
 * FtpServer with one writable user, then writes the host, the chosen port and the login into
 * FTPManager's static settings; after each test it stops the server. Subclasses seed remote files
 * with put and wait on asynchronous FTP work with waitFor, which pumps the main looper so that
 * posted callbacks run. Setting failCommand makes a shared Ftplet drop the session when that
 * command arrives.
 */
package com.garralin.sbh.tool.lists;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garralin.sbh.tool.lists.ftp.FTPManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A real FTP server on 127.0.0.1 at a free port, its user's home in a temporary folder; FTPManager points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class FtpServerTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File home;
	protected int port;
	/** when set, the server drops the connection at the next such command, e.g. LIST */
	protected volatile String failCommand;
	private FtpServer server;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the OS choose a free port; the actual port is read back from the listener
		// after the server starts.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets tests upload files and create folders under home.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		factory.getFtplets().put("failCommand", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// The field is read on every command, so a test can set it partway through; while
				// it is null, nothing matches.
				return request.getCommand().equals(failCommand) ? FtpletResult.DISCONNECT : FtpletResult.DEFAULT;
			}
		});
		server = factory.createServer();
		server.start();
		// FTPManager settings are static, so each test's fresh values overwrite those left by the
		// previous test.
		FTPManager.setIp("127.0.0.1");
		port = factory.getListener("default").getPort();
		FTPManager.setPort(port);
		FTPManager.setAccount("user");
		FTPManager.setPassword("secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected File put(String path, String text) throws Exception {
		File file = new File(home, path);
		// Creates missing parent folders, so nested paths such as phone/x.apk work in a fresh
		// home.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** runs the main looper until done holds, as Android would while the FTP threads work */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean reached = false;
		// At most 500 rounds 20 ms apart, about ten seconds; done is checked before each idle, and
		// its last result is kept in reached.
		for (int i = 0; i < 500 && !(reached = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(reached);
		// One more idle runs anything that was posted just as done became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
