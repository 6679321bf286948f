/*
 * Checks FTPManager's upload, download and listing against the live server. Transfer results
 * arrive through the IFtpBackCallResult percent callbacks, where -1 marks a failure and 100 marks
 * completion. Listing results arrive as a Message posted to a main-looper Handler, with what 3 on
 * success and 44 when login is refused in these cases.
 */
package com.garralin.sbh.tool.lists.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garralin.sbh.tool.lists.FtpServerTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Before;
import org.junit.Test;

public class FTPManagerTest extends FtpServerTestCase implements IFtpBackCallResult {
	private final List<Integer> uploads = new CopyOnWriteArrayList<>();
	private final List<Integer> downs = new CopyOnWriteArrayList<>();

	@Before
	public void listen() {
		FTPManager.setFtpBackCallResult(this);
	}

	public void uploadBackCall(int percent) {
		uploads.add(percent);
	}

	public void downBackCall(int percent) {
		downs.add(percent);
	}

	@Test
	public void uploadMakesMissingFoldersAndEndsAt100() throws Exception {
		File local = tmp.newFolder("local");
		Files.write(new File(local, "data.bin").toPath(), new byte[3000]);
		// up/new/ doesn't exist on the server yet, so the upload must create both folders.
		FTPManager.ftpUploadExistsThread(local.getPath() + "/", "data.bin", "up/new/");
		waitFor(() -> uploads.contains(100));
		assertEquals(3000, new File(home, "up/new/data.bin").length());
		assertPercentsEndAt100(uploads);

		uploads.clear();
		assertFalse(FTPManager.ftpUploadNotExistsThread(local.getPath() + "/", "none.bin", "up/"));
		FTPManager.setPassword("wrong");
		FTPManager.ftpUploadExistsThread(local.getPath() + "/", "data.bin", "up/");
		waitFor(() -> uploads.size() == 2);
		// The refused uploads must produce exactly these two -1 entries and nothing else.
		assertEquals(Arrays.asList(-1, -1), uploads);
	}

	@Test
	public void downloadMakesLocalFolderAndEndsAt100() throws Exception {
		File remote = put("files/data.bin", "x".repeat(3000));
		String local = tmp.getRoot().getPath() + "/new/";
		// No waitFor follows, so the not-exists variant has finished by the time it returns.
		FTPManager.ftpDownloadNotExistsThread(local, "files/", "data.bin");
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(new File(local, "data.bin").toPath()));
		assertPercentsEndAt100(downs);

		downs.clear();
		// Three failures, each reported as a single -1: a missing remote file, a RETR cut off by
		// the server, and a refused login.
		FTPManager.ftpDownloadNotExistsThread(local, "files/", "none.bin");
		failCommand = "RETR";
		FTPManager.ftpDownloadExistsThread(local, "files/", "data.bin");
		waitFor(() -> downs.size() == 2);
		FTPManager.setPassword("wrong");
		FTPManager.ftpDownloadExistsThread(local, "files/", "data.bin");
		waitFor(() -> downs.size() == 3);
		assertEquals(Arrays.asList(-1, -1, -1), downs);
	}

	@Test
	public void getFilesListsFolderWithNotesOrReportsRefusedLogin() throws Exception {
		put("phone/(2)app.apk", "apk");
		put("phone/notes.txt", "Fixes");
		Message msg = getFiles("phone/", "/phone/notes.txt");
		assertEquals(3, msg.what);
		List<String> names = new ArrayList<>();
		for (FTPFile f : (FTPFile[]) msg.obj) {
			names.add(f.getName());
		}
		Collections.sort(names);
		// Every entry is listed, not only APKs, so notes.txt appears as well.
		assertEquals(Arrays.asList("(2)app.apk", "notes.txt"), names);
		// The notes file's contents come back in the message Bundle under detail.
		assertEquals("Fixes", msg.getData().getString("detail"));

		FTPManager.setPassword("wrong");
		assertEquals(44, getFiles("phone/", "/phone/notes.txt").what);
	}

	@Test
	public void settingsReachServerByHostName() throws Exception {
		FTPManager.setIp("127.0.0.2");
		assertEquals(44, getFiles("/", "/none.txt").what);
		FTPManager.setIp("localhost");
		FTPManager.setIp(null);
		assertEquals("127.0.0.1", FTPManager.getServerIP());
		assertEquals(3, getFiles("/", "/none.txt").what);
	}

	private static void assertPercentsEndAt100(List<Integer> percents) {
		// The last report must be 100, and every earlier one must fall in 0..99.
		assertEquals(100, (int) percents.get(percents.size() - 1));
		for (int percent : percents.subList(0, percents.size() - 1)) {
			assertTrue(percents.toString(), percent >= 0 && percent < 100);
		}
	}

	private Message getFiles(String dir, String helpFile) throws Exception {
		List<Message> got = new ArrayList<>();
		FTPManager.getFiles(dir, helpFile, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, because the looper recycles the original once handleMessage
				// returns.
				got.add(Message.obtain(msg));
			}
		});
		waitFor(() -> !got.isEmpty());
		return got.get(0);
	}
}
