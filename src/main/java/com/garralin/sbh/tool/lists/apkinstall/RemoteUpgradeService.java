/*
 * Checks an FTP directory for a newer build of this app's APK, then either downloads and installs
 * it automatically or asks first, showing download progress in a notification. onStartCommand
 * picks an action from the "down" extra and asks FTPManager to list the remote directory. Results
 * come back as messages on the handler, and download progress comes back through downBackCall. The
 * handler, dialog and notification code share the chosen updateFile, highestVersion and
 * versionCode, so a listing must set updateFile before any download or notification code runs.
 * Outcomes go to the registered IRemoteUpgradeCall if there is one, otherwise to a toast looked up
 * by resource name.
 */
package com.garralin.sbh.tool.lists.apkinstall;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.sbh.tool.lists.ftp.FTPManager;
import com.garralin.sbh.tool.lists.ftp.IFtpBackCallResult;
import com.garralin.sbh.tool.lists.logcats.LogUitl;
import com.garralin.sbh.tool.lists.views.ViewTools;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public class RemoteUpgradeService extends Service implements
		IFtpBackCallResult {

	/**
	 * Remote files must be named "(N)" followed by this name, where N is the version number parsed
	 * in handler case 3.
	 */
	private static String apkName="XHCPhoneEhome.apk";
	private static String remoteDir="phone/";
	private static String helpFile="/phone/xhcphone.txt";//帮助文件
	/**
	 * When true, a found update is downloaded after five seconds and installed through
	 * PackageInstallerSBH with no prompt.
	 */
	private static boolean autoInstall=false;
	
	/**
	 * Installed version. It stays 1 if the package lookup in onCreate fails, and a positive
	 * "versionCode" extra on a "check" start overrides it.
	 */
	private int versionCode = 1;
	private int highestVersion = 0;
	/**
	 * Set by handler case 3 and read by startDown, initDownNotification, downBackCall and the
	 * dialog; onDestroy sets it back to null.
	 */
	public static FTPFile updateFile = null;
	/**
	 * Chooses between passing a found update to remoteCall (check_and_call) and showing the dialog
	 * (check).
	 */
	private boolean isCall=false;
	private static IRemoteUpgradeCall remoteCall;
	
	public static void setRemoteUpgradeCall(IRemoteUpgradeCall remoteUpgradeCall){
		remoteCall=remoteUpgradeCall;
	}
	/**
	 * Call before starting the service; helpFile is passed to FTPManager.getFiles with the
	 * directory.
	 */
	public static void setInit(String mApkName,String mRemoteDir,String mHelpFile){
		apkName=mApkName;
		remoteDir=mRemoteDir;
		helpFile=mHelpFile;
	}
	
	/**
	 * 设置是否自动升级安装
	 * @param bool
	 */
	public static void setAutoInstall(boolean bool){
		autoInstall=bool;
	}
	
	public RemoteUpgradeService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Calendar calendar;
	@Override
	public void onCreate() {
		super.onCreate();
		// Captured once, so currDay in onStartCommand is the day of month at the time the service
		// was created.
		calendar=Calendar.getInstance();
		builder = new Notification.Builder(this);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
			// getPackageInfo throws if the name is not found; the catch leaves versionCode at its
			// default.
			versionCode = info.versionCode;
		} catch (Exception e) {
		}

	}

	private int toast_gravity=Gravity.CENTER;
	int currDay;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		currDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Registers this service so that FTPManager's download progress reaches downBackCall.
		FTPManager.setFtpBackCallResult(this);
		if (intent != null) {
			if ("check".equals(intent.getStringExtra("down"))) {
				isCall=false;
				toast_gravity=intent.getIntExtra("toast_gravity", Gravity.CENTER);
				if(intent.hasExtra("versionCode")&&intent.getIntExtra("versionCode", 0)>0)
				versionCode=intent.getIntExtra("versionCode", 0);
				FTPManager.getFiles(remoteDir, helpFile, handler);
			} else if ("check_and_call".equals(intent.getStringExtra("down"))) {
				isCall=true;
				FTPManager.getFiles(remoteDir, helpFile, handler);
			}else if ("check_start_down".equals(intent.getStringExtra("down"))) {
				// startDown reads updateFile.getName(), so an earlier check in this process must
				// already have selected a file.
				String fileName=intent.getStringExtra("fileName");
				startDown(fileName);
			} else {
				isCall=false;
				// The cancel button stores the current day under "toDay". While it matches, the
				// default start stops without checking. Only the day of month is compared.
				int cday = getSharedPreferences("setting", MODE_PRIVATE).getInt("toDay", -1);
				if (currDay != cday){
					FTPManager.getFiles(remoteDir,helpFile, handler);
				}else{
					stopService(new Intent(this, RemoteUpgradeService.class));
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 开始下载安装升级包
	 */
	public void startDown(String fileName) {
		initDownNotification();
	    // 下载文件
		LogUitl.d("updateFile.getName()===========" + updateFile.getName());
		FTPManager.ftpDownloadExistsThread("/mnt/sdcard/", remoteDir, fileName);
		updateDownNotification(0);
	}
	private void msgShow(String strid) {
		if(strid!=null){
			// Strings are looked up by name at runtime, so a missing resource is only logged and
			// no toast is shown.
			int id=ViewTools.getResId(getApplicationContext(), strid, "string");
			if(id>0){
				Toast toast = Toast.makeText(getApplicationContext(), getString(id),
						Toast.LENGTH_LONG);
		        toast.setGravity(toast_gravity, 0, 10);  
				toast.show();
			}else{
				LogUitl.d(strid+" not exists");
			}
		}
	}
	/**
	 * Created during service construction on the main thread, so messages are handled there and
	 * toasts and dialogs are allowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:// update version
				FTPFile[] fs = (FTPFile[]) msg.obj;
				LogUitl.d("files.size====" + fs.length);
				for (FTPFile f : fs) {
					String name = f.getName();
					LogUitl.d("servier name====" + name);
					// Example: "(12)XHCPhoneEhome.apk" has ")" at index 3, and the rest equals
					// apkName. The text between index 1 and 3 gives 12, which is kept if it
					// exceeds both versionCode and the highest version found so far.
					if (name.lastIndexOf(")")>0&&name.substring(name.lastIndexOf(")") + 1, name.length()).equals(
							apkName)) {
						// A prefix between the first character and ")" that is not a number throws
						// NumberFormatException.
						int temp = Integer.parseInt(name.substring(1, name
								.lastIndexOf(")")));
						if (temp > versionCode && temp>highestVersion) {
							highestVersion = temp;
							updateFile = f;
						}
					}
				}
				if (updateFile != null) {
					LogUitl.d("Version=========" + versionCode);
					LogUitl.d("updateFile=========" + updateFile.getName());
					LogUitl.d("autoInstall  start down========" + autoInstall);
					if (autoInstall) {
						LogUitl.d("autoInstall  sendEmptyMessageDelayed");
						LogUitl.d("autoInstall  handler is null  " + (handler==null));
						//handler非等于空时，说明服务没销毁，!=null
						if(handler!=null)
						handler.sendEmptyMessageDelayed(2, 5*1000);
					} else {
						if(isCall){
							// The file name and the "detail" text go to the caller, which can
							// later start the service with check_start_down and that name.
							if(remoteCall!=null)
								remoteCall.remoteUpgradeCallResultByCheckAndCall(updateFile.getName(), msg.getData().getString("detail"));
						}else{
							dialog(msg.getData().getString("detail"));
						}
					}
				} else {
					// No file is newer than versionCode, so result 0 is reported and the service
					// stops.
					if(remoteCall!=null)
						remoteCall.remoreUpgradeCallResult(0);
					else
						msgShow("version_error0");
					LogUitl.d("Version=========" + versionCode);
					LogUitl.d("no newversion ===========" + highestVersion);
					stopService(new Intent(RemoteUpgradeService.this, RemoteUpgradeService.class));
				}
				break;
			case 2://直接下载
				// Checked again because a delayed message can arrive after state has changed. The
				// progress view is first drawn by the first downBackCall.
				if (highestVersion > versionCode && updateFile != null) {
					initDownNotification();
			
					// 下载文件
					FTPManager.ftpDownloadExistsThread("/mnt/sdcard/", remoteDir, updateFile.getName());
				}
				break;
			// Failure codes map to results: 44 gives -1 and 4 gives -3. A negative download
			// percent in downBackCall gives -2.
			case 44:
				if(remoteCall!=null)
				remoteCall.remoreUpgradeCallResult(-1);
				else
				msgShow("version_error1");
				stopService(new Intent(RemoteUpgradeService.this, RemoteUpgradeService.class));
				break;
			case 4:
				if(remoteCall!=null)
				remoteCall.remoreUpgradeCallResult(-3);
				else
				msgShow("version_error3");
				stopService(new Intent(RemoteUpgradeService.this, RemoteUpgradeService.class));
				break;
			}
		}
	};

	public void uploadBackCall(int percent) {

	}

	private RemoteViews mContentView;
	NotificationManager manager;
	Notification.Builder builder;
	private PendingIntent mDownPendingIntent;

	public void downBackCall(int percent) {
		
		updateDownNotification(percent);
		// A percent of 99 or more counts as finished.
		if (percent >= 99) {
			if (autoInstall) {
				LogUitl.d("staticInstall path=========/mnt/sdcard/" + updateFile.getName());
				// The silent path installs the file directly and removes the progress
				// notification. Otherwise ACTION_VIEW with the APK MIME type opens the system
				// installer.
				PackageInstallerSBH.installStatic("/mnt/sdcard/" + updateFile.getName());
				LogUitl.d("bool==========");
				manager.cancel(10000);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/"
						+ updateFile.getName())),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
			// Stops only after handing the file to the installer.
			stopService(new Intent(this, RemoteUpgradeService.class));
		}else if(percent<0){
			// 下载线程里不能弹Toast，回到主线程
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if(remoteCall!=null)
					remoteCall.remoreUpgradeCallResult(-2);
					else
					msgShow("version_error2");
					stopService(new Intent(RemoteUpgradeService.this, RemoteUpgradeService.class));
				}
			});
		}
	}

	private void dialog(String detail) {
		int id=ViewTools.getResId(getApplicationContext(), "version_update_layout", "layout");
		LogUitl.d("version_update_layout============"+id);
		// Each lookup returns early if the resource is missing, so the dialog can be shown without
		// its text or buttons set.
		if(id<=0)return;
		View view=View.inflate(this,id, null);
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		final AlertDialog d=b.create();
		d.setView(view);
		final String path="/mnt/sdcard/";
		// A Service has no activity window, so the dialog uses a system alert window, which
		// requires the overlay permission.
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
		id=ViewTools.getResId(getApplicationContext(), "tv_version_update_detail", "id");
		LogUitl.d("tv_version_update_detail============"+id);
		if(id<=0)return;
		TextView tv_version_detail=view.findViewById(id);
		tv_version_detail.setText(detail);
		id=ViewTools.getResId(getApplicationContext(), "butt_version_update_update", "id");
		LogUitl.d("butt_version_update_update============"+id);
		if(id<=0)return;
		View updateButton = view.findViewById(id);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initDownNotification();
				LogUitl.d("updateFile.getName()===========" + updateFile.getName());
				// The notification is set up before this check, but a download starts only if a
				// newer file is still selected.
				if (highestVersion > versionCode && updateFile != null) {
					
					// 下载文件
					FTPManager.ftpDownloadExistsThread(path, remoteDir, updateFile.getName());
					updateDownNotification(0);
					msgShow("version_back_down");
				}
				
				d.dismiss();
			}
		});
		id=ViewTools.getResId(getApplicationContext(), "butt_version_update_cancel", "id");
		LogUitl.d("butt_version_update_cancel============"+id);
		if(id<=0)return;
		View cancelButton = view.findViewById(id);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores today's day so that a default start skips the check for the rest of that
				// day.
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putInt("toDay", currDay).commit();
				stopService(new Intent(RemoteUpgradeService.this,RemoteUpgradeService.class));
				d.dismiss();
			}
		});
		// Back or an outside touch stops the service without storing the day, so the next default
		// start checks again.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopService(new Intent(RemoteUpgradeService.this,RemoteUpgradeService.class));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(manager!=null)
		manager.cancel(10000);
		// A null handler tells the autoInstall branch not to post a delayed download after the
		// service is destroyed.
		handler=null;
		updateFile = null;
	}

	public void initDownNotification() {
		// Returns without setting the builder up if the progress layout is absent.
		int id=ViewTools.getResId(getApplicationContext(), "version_down_progress", "layout");
		if(id<=0)return;
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);//无法删除事件通知栏  
        builder.setAutoCancel(true);  
		mContentView = new RemoteViews(getPackageName(), id);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.fromFile(new File("/mnt/sdcard/" + updateFile.getName())),
				"application/vnd.android.package-archive");
		// Tapping the progress notification opens the installer on the downloaded path.
		mDownPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(mDownPendingIntent);
	}
	/**
	 * Resource ids are looked up once and cached; 0 means not looked up yet.
	 */
	private int tvName=0;
	private int bar=0;
	public void updateDownNotification(int progress) {
		if(tvName==0){
			tvName=ViewTools.getResId(getApplicationContext(), "tv_version_down_progress", "id");
			if(tvName<=0)return;
		}
		if(bar==0){
			bar=ViewTools.getResId(getApplicationContext(), "proBar_version_down_progress", "id");
			if(bar<=0)return;
		}
		
        mContentView.setTextViewText(tvName, progress + "%");  
        mContentView.setProgressBar(bar, 100, progress, false);  
        builder.setContent(mContentView);
		// Reusing id 10000 replaces the previous progress notification each time; onDestroy
		// cancels it.
		manager.notify(10000, builder.getNotification());
	}
}
