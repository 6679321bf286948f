/*
 * Exercises RemoteUpgradeService end to end against the FTP server from FtpServerTestCase. Each
 * test publishes several versions of app.apk plus a notes file under phone/, starts the service
 * with a down extra such as check, check_and_call or check_start_down, and waits on the main
 * looper for the dialog, toast, notification, callback or stop it expects. The test class is also
 * the IRemoteUpgradeCall and records each callback as a string in calls, in order. Teardown
 * destroys the service and deletes the downloaded and silently installed files, so no test sees
 * another's output.
 */
package com.garralin.sbh.tool.lists.apkinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralin.sbh.tool.lists.FtpServerTestCase;
import com.garralin.sbh.tool.lists.ftp.FTPManager;
import com.garralin.sbh.tool.lists.views.ViewTools;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RemoteUpgradeServiceTest extends FtpServerTestCase implements IRemoteUpgradeCall {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the tests expect the download to be saved; the name keeps the (3) version prefix of
	 * the remote file.
	 */
	private final File downloaded = new File("/mnt/sdcard/(3)app.apk");
	/**
	 * Path that the silent-install test compares byte for byte with the published APK.
	 */
	private final File installed = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "pm-installed/(3)app.apk");
	/**
	 * Thread-safe, so reads from inside waitFor can run while callbacks are still adding entries.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private ServiceController<RemoteUpgradeService> service;
	private File apk;

	@Before
	public void publishVersions() throws Exception {
		put("phone/(1)app.apk", "one");
		put("phone/(2)app.apk", "two");
		// Kept so its bytes can be compared with the download, and so the vanished-file test can
		// delete it.
		apk = put("phone/(3)app.apk", "a".repeat(3000));
		// (9)other.apk has a higher number but a different name, so it must never be chosen;
		// (3)app.apk is the newest match.
		put("phone/(9)other.apk", "other app");
		put("phone/notes.txt", "Version 3 notes");
		// These settings are static and outlive each test, so all three are reset here, including
		// auto-install off and no callback.
		RemoteUpgradeService.setInit("app.apk", "phone/", "/phone/notes.txt");
		RemoteUpgradeService.setAutoInstall(false);
		RemoteUpgradeService.setRemoteUpgradeCall(null);
		downloaded.delete();
		installed.delete();
	}

	@After
	public void destroyService() {
		if (service != null) {
			service.destroy();
		}
		downloaded.delete();
		installed.delete();
	}

	public void remoreUpgradeCallResult(int code) {
		calls.add("result " + code);
	}

	public void remoteUpgradeCallResultByCheckAndCall(String fileName, String detail) {
		calls.add(fileName + " " + detail);
	}

	@Test
	public void checkOpensDialogWithNotesOfHighestNewerVersion() throws Exception {
		Dialog dialog = checkUntilDialog();
		assertEquals("Version 3 notes", ((TextView) view(dialog, "tv_version_update_detail")).getText().toString());
		assertEquals("(3)app.apk", RemoteUpgradeService.updateFile.getName());
	}

	@Test
	public void nothingNewerToastsOrCallsBackAndStops() throws Exception {
		// versionCode 3 equals the newest published version, so nothing counts as newer; the toast
		// must also use the requested gravity.
		start(intent("check").putExtra("versionCode", 3).putExtra("toast_gravity", Gravity.TOP));
		waitFor(this::stopped);
		assertEquals(string("version_error0"), ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());

		// With a callback set, the same case reports code 0 instead of showing a toast.
		RemoteUpgradeService.setRemoteUpgradeCall(this);
		start(intent("check").putExtra("versionCode", 3));
		waitFor(this::stopped);
		assertEquals("result 0", calls.get(0));
	}

	@Test
	public void serverErrorsReportAndStop() throws Exception {
		FTPManager.setPassword("wrong");
		start(intent("check"));
		waitFor(this::stopped);
		assertEquals(string("version_error1"), ShadowToast.getTextOfLatestToast());

		RemoteUpgradeService.setRemoteUpgradeCall(this);
		// Binding a socket and then closing it leaves a port with no listener, so the connection
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		FTPManager.setPort(closed.getLocalPort());
		start(intent("check"));
		waitFor(this::stopped);

		FTPManager.setPort(port);
		FTPManager.setPassword("secret");
		// Login works again, but the server cuts off the listing.
		failCommand = "LIST";
		start(intent("check"));
		waitFor(this::stopped);
		// The wrong-password run came before the callback was set and adds nothing; the closed
		// port reports -1 and the dropped LIST reports -3.
		assertEquals("[result -1, result -3]", calls.toString());
	}

	@Test
	public void updateDownloadsWithProgressAndOpensInstallerOnce() throws Exception {
		// The update button shows the background-download toast at once, before the download
		// finishes.
		view(checkUntilDialog(), "butt_version_update_update").performClick();
		assertEquals(string("version_back_down"), ShadowToast.getTextOfLatestToast());
		waitFor(this::stopped);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
		// The progress notification uses id 10000; its RemoteViews are inflated so the final
		// percent text can be read.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(10000);
		TextView progress = notification.contentView.apply(app, new FrameLayout(app))
				.findViewById(ViewTools.getResId(app, "tv_version_down_progress", "id"));
		assertEquals("100%", progress.getText().toString());
		assertInstallerOpenedOnce();
	}

	@Test
	public void cancelSkipsDailyCheckForTheRestOfTheDay() throws Exception {
		// Cancel stops the service at once and stores today's day of month under toDay in the
		// setting preferences.
		view(checkUntilDialog(), "butt_version_update_cancel").performClick();
		assertTrue(stopped());
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertEquals(today, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("toDay", -1));

		// An intent with no down extra runs the daily check, which stops immediately because toDay
		// matches today.
		start(new Intent(app, RemoteUpgradeService.class));
		assertTrue(stopped());

		// today % 28 + 1 always gives a different day within 1..28, for example 28 gives 1 and 5
		// gives 6, so the daily check must run again.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("toDay", today % 28 + 1).commit();
		// Remembered so that waitFor can tell the new dialog apart from the cancelled one.
		Dialog cancelled = ShadowDialog.getLatestDialog();
		start(new Intent(app, RemoteUpgradeService.class));
		waitFor(() -> ShadowDialog.getLatestDialog() != cancelled);
	}

	@Test
	public void checkAndCallThenDownloadsTheCalledFile() throws Exception {
		RemoteUpgradeService.setRemoteUpgradeCall(this);
		// check_and_call passes the newest file name and its notes to the callback instead of
		// opening a dialog.
		start(intent("check_and_call"));
		waitFor(() -> !calls.isEmpty());
		assertEquals("(3)app.apk Version 3 notes", calls.get(0));

		// The second command goes to the running instance with start id 2 and downloads the file
		// the callback named.
		service.withIntent(intent("check_start_down").putExtra("fileName", "(3)app.apk")).startCommand(0, 2);
		waitFor(this::stopped);
		assertInstallerOpenedOnce();
	}

	@Test
	public void autoInstallDownloadsFiveSecondsLaterAndInstallsSilently() throws Exception {
		RemoteUpgradeService.setAutoInstall(true);
		start(intent("check"));
		// updateFile is set once a version has been chosen; the download follows only after five
		// seconds of looper time.
		waitFor(() -> RemoteUpgradeService.updateFile != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(this::stopped);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(installed.toPath()));
		// A silent install posts no progress notification and opens no installer activity.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void vanishedFileToastsDownloadErrorAndStops() throws Exception {
		Dialog dialog = checkUntilDialog();
		// Deleting the remote file after the check makes the download itself fail.
		assertTrue(apk.delete());
		view(dialog, "butt_version_update_update").performClick();
		waitFor(this::stopped);
		assertEquals(string("version_error2"), ShadowToast.getTextOfLatestToast());
		assertFalse(downloaded.exists());
	}

	private Intent intent(String down) {
		return new Intent(app, RemoteUpgradeService.class).putExtra("down", down);
	}

	/** starts the service as Android does, destroying the one before it */
	private void start(Intent intent) {
		destroyService();
		service = Robolectric.buildService(RemoteUpgradeService.class, intent).create().startCommand(0, 1);
	}

	private boolean stopped() {
		// Each call consumes one stopped-service record, so each stop is counted only once.
		return shadowOf(app).getNextStoppedService() != null;
	}

	private Dialog checkUntilDialog() throws Exception {
		start(intent("check"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	private android.view.View view(Dialog dialog, String name) {
		return dialog.findViewById(ViewTools.getResId(app, name, "id"));
	}

	private String string(String name) {
		return app.getString(ViewTools.getResId(app, name, "string"));
	}

	/**
	 * Because getNextStartedActivity consumes entries, the final null check proves that only one
	 * installer launch was queued.
	 */
	private void assertInstallerOpenedOnce() {
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(downloaded), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
