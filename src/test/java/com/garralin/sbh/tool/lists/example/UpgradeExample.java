/*
 * Drives RemoteUpgradeService from system properties (FTP login, APK name, remote folder, notes
 * file, down mode, file name, version code, auto-install, press), then polls the Robolectric main
 * looper for up to about a minute. On each round it prints each new toast, each change of the
 * notification percent, any installer launch and the dialog text. When the check_and_call callback
 * names a file, the loop sends it back as a check_start_down command; when a dialog appears, it
 * clicks the button named by press or stops. At the end it prints the pm install log lines.
 */
package com.garralin.sbh.tool.lists.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralin.sbh.tool.lists.apkinstall.IRemoteUpgradeCall;
import com.garralin.sbh.tool.lists.apkinstall.RemoteUpgradeService;
import com.garralin.sbh.tool.lists.ftp.FTPManager;
import com.garralin.sbh.tool.lists.views.ViewTools;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the app's part around RemoteUpgradeService under Robolectric, against a real FTP server,
 * and prints what the user sees. Left out of the plain test run; the README shows its command.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample implements IRemoteUpgradeCall {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the check_and_call callback and consumed by the polling loop, which clears it after
	 * sending the download command.
	 */
	private String calledFile;

	@Test
	public void run() throws Exception {
		FTPManager.setIp(System.getProperty("ftp.host", "127.0.0.1"));
		// Falls back to port 21 when ftp.port is not set.
		FTPManager.setPort(Integer.getInteger("ftp.port", 21));
		FTPManager.setAccount(System.getProperty("ftp.user"));
		FTPManager.setPassword(System.getProperty("ftp.password"));
		RemoteUpgradeService.setInit(System.getProperty("apk.name"), System.getProperty("remote.dir"),
				System.getProperty("help.file"));
		RemoteUpgradeService.setAutoInstall(Boolean.getBoolean("auto.install"));
		String down = System.getProperty("down");
		// The callback is registered only for check_and_call; other modes report through toasts
		// and dialogs.
		RemoteUpgradeService.setRemoteUpgradeCall("check_and_call".equals(down) ? this : null);
		Intent intent = new Intent(app, RemoteUpgradeService.class).putExtra("down", down)
				.putExtra("fileName", System.getProperty("file.name"));
		// versionCode is added only when version.code is given; otherwise the extra stays absent.
		if (Integer.getInteger("version.code") != null) {
			intent.putExtra("versionCode", Integer.getInteger("version.code"));
		}
		ServiceController<RemoteUpgradeService> service = Robolectric.buildService(RemoteUpgradeService.class, intent)
				.create().startCommand(0, 1);

		int toasts = 0;
		String progress = null;
		Dialog dialog = null;
		boolean stopped = false;
		// Up to 600 rounds, each with 100 ms of real sleep and 100 ms of looper time; the loop
		// ends early once the service stops.
		for (int i = 0; i < 600 && !stopped; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			stopped = shadowOf(app).getNextStoppedService() != null;
			// shownToastCount only grows, so comparing it with the last count prints each toast
			// once.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(10000);
			if (notification != null) {
				TextView view = notification.contentView.apply(app, new FrameLayout(app))
						.findViewById(ViewTools.getResId(app, "tv_version_down_progress", "id"));
				// Prints only when the percent text changes, so repeated rounds don't flood the
				// output.
				if (!view.getText().toString().equals(progress)) {
					progress = view.getText().toString();
					System.out.println("notification: " + progress);
				}
			}
			Intent installer = shadowOf(app).getNextStartedActivity();
			if (installer != null) {
				System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
			}
			if (calledFile != null) {
				// Uses the running instance with start id 2 to download the file the callback
				// named.
				service.withIntent(new Intent(app, RemoteUpgradeService.class).putExtra("down", "check_start_down")
						.putExtra("fileName", calledFile)).startCommand(0, 2);
				calledFile = null;
			}
			// Only the first dialog is handled; any later dialog is ignored.
			if (dialog == null && ShadowDialog.getLatestDialog() != null) {
				dialog = ShadowDialog.getLatestDialog();
				System.out.println("dialog: " + ((TextView) view(dialog, "tv_version_update_detail")).getText());
				String press = System.getProperty("press");
				if (press == null) {
					System.out.println("no press given (-Dpress=update or cancel): the dialog stays open");
					// Without press the dialog would stay open and the loop would run out its
					// time, so it ends here.
					break;
				}
				System.out.println("press: " + press);
				// press supplies the button id suffix, update or cancel.
				view(dialog, "butt_version_update_" + press).performClick();
			}
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sbh")) {
			// The silent install logs pm's output through LogUitl with this prefix.
			if (item.msg.startsWith("pm install")) {
				System.out.println("silent install: " + item.msg);
			}
		}
		service.destroy();
	}

	private android.view.View view(Dialog dialog, String name) {
		return dialog.findViewById(ViewTools.getResId(app, name, "id"));
	}

	public void remoreUpgradeCallResult(int code) {
		System.out.println("callback remoreUpgradeCallResult(" + code + ")");
	}

	public void remoteUpgradeCallResultByCheckAndCall(String fileName, String detail) {
		System.out.println("callback remoteUpgradeCallResultByCheckAndCall(" + fileName + ", " + detail + ")");
		calledFile = fileName;
	}
}
