/*
 * Uploads local files to one FTP server and downloads files from it through a single shared static
 * FTPClient, and reports progress to an optional static IFtpBackCallResult listener. Host, port,
 * account and password are static settings that connect() reads, and every public operation calls
 * connect() first. An upload runs connect, then uploadFile (which calls createDirectory and
 * streams the bytes), then closeFTP; a download runs connect, then downloadFile, then closeFTP.
 * The *Thread methods that build a Thread return at once, the others block the caller. Listeners
 * get even percentages during a transfer, then 100 on success or -1 on failure.
 */
package com.garralin.sbh.tool.lists.ftp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garralin.sbh.tool.lists.logcats.LogUitl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPManager {
	/**
	 * Default host, replaced by setIp only when a non-null value is given.
	 */
	private static String hostip = "ftp.server.example";
	private static String username = "FTP_USERNAME";
	private static String pwd = "FTP_PASSWORD";
	private static int port = 21;
	/**
	 * Created lazily in connect and reused afterwards; each synchronized method locks the class
	 * only for its own call, not for the whole connect, transfer and close sequence.
	 */
	private static FTPClient ftpClient = null;
	/**
	 * When null, results and progress are only logged.
	 */
	static IFtpBackCallResult mFtpBackCallResult;

	public static String getServerIP() {
		try {
			// Resolves the host on every connect; a literal address passes through, and an
			// unresolvable name yields null, which makes connect return false.
			return InetAddress.getByName(hostip).getHostAddress();
		} catch (UnknownHostException e) {
			LogUitl.d(e.getMessage());
		}
		return null;
	}

	public static void setFtpBackCallResult(IFtpBackCallResult ftpBackCallResult) {
		mFtpBackCallResult = ftpBackCallResult;
	}

	public static void setIp(String mIp) {
		if (mIp != null) {
			hostip = mIp;
		}
	}

	public static void setAccount(String account) {
		username = account;
	}

	public static void setPassword(String password) {
		pwd = password;
	}

	public static void setPort(int mPort) {
		port = mPort;
	}

	// 上传文件
	public static void ftpUploadExistsThread(final String localDir, final String fileName,
			final String serverPath) {
		// The caller learns the result only through uploadBackCall: 100 on success, -1 when
		// connect or upload fails; an exception thrown here sends no callback.
		new Thread() {
			public void run() {
				try {
					boolean flag = connect();
					if (flag) {
						LogUitl.d("filename========" + fileName);
						LogUitl.d("serverPath========" + serverPath);
						// The two strings are joined directly, so localDir must end with a
						// separator, e.g. "/sdcard/" + "a.txt".
						boolean result = uploadFile(localDir + fileName, serverPath);
						if (result) {
							closeFTP();
							if (mFtpBackCallResult != null) {
								mFtpBackCallResult.uploadBackCall(100);
							}
							LogUitl.d("upload success");
						} else {
							LogUitl.d("upload fail");
							if (mFtpBackCallResult != null) {
								mFtpBackCallResult.uploadBackCall(-1);
							}
						}
					} else if (mFtpBackCallResult != null) {
						mFtpBackCallResult.uploadBackCall(-1);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Blocking upload that also returns the outcome; a failed connect returns false without
	 * calling the listener, and Android forbids this network work on the main thread.
	 */
	public static boolean ftpUploadNotExistsThread(final String localDir, final String fileName,
			final String serverPath) {
		try {
			boolean flag = connect();
			if (!flag) {
				return false;
			}
			LogUitl.d("filename========" + fileName);
			LogUitl.d("serverPath========" + serverPath);
			boolean result = uploadFile(localDir + fileName, serverPath);
			if (!result) {
				LogUitl.d("upload fail");
				if (mFtpBackCallResult != null) {
					mFtpBackCallResult.uploadBackCall(-1);
				}
				return false;
			}
			closeFTP();
			LogUitl.d("upload success");
			if (mFtpBackCallResult != null) {
				mFtpBackCallResult.uploadBackCall(100);
			}
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 登陆服务器
	 */
	private synchronized static boolean connect() {
		boolean flag = false;
		try {
			// Any open session is dropped so each operation starts with a fresh connection and
			// login.
			if (ftpClient == null) {
				ftpClient = new FTPClient();
			}
			if (ftpClient.isConnected()) {
				ftpClient.disconnect();
			}
			String tempIp = getServerIP();
			if(tempIp==null){
				return false;
			}
			LogUitl.d("login =====dd======="+tempIp);

			// Data connections time out after 20 s; UTF-8 control encoding lets non-ASCII paths
			// reach the server.
			ftpClient.setDataTimeout(20000);
			ftpClient.setControlEncoding("utf-8");
			ftpClient.connect(tempIp, port);
			int reply = ftpClient.getReplyCode();
			// Login is tried only after a 2xx greeting; other replies and exceptions leave flag
			// false.
			if (FTPReply.isPositiveCompletion(reply)) {
				if (ftpClient.login(username, pwd))
					flag = true;
			}
			LogUitl.d(" login ============" + flag);
			LogUitl.d(username + "  ============");
		} catch (Exception ex) {
			LogUitl.d("login ============" + ex.getMessage());
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Takes remote up to its last '/', enters that directory, and creates missing parts one by
	 * one, each relative to the current working directory. Example "/a/b/": start 1, end 2 gives
	 * "a", then start 3, end 4 gives "b", then indexOf returns -1 and the loop ends. "/a/b" only
	 * covers "a". uploadFile relies on the working directory being left there.
	 */
	private static boolean createDirectory(String remote) {
		try {
			String directory = remote.substring(0, remote.lastIndexOf("/") + 1);
			if (directory.equalsIgnoreCase("/")
					|| ftpClient.changeWorkingDirectory(directory)) {
				return true;
			}
			int start = 0;
			int end = 0;
			if (directory.startsWith("/")) {
				start = 1;
			}
			end = directory.indexOf("/", start);
			do {
				String subDirectory = remote.substring(start, end);
				LogUitl.d("");
				if (!ftpClient.changeWorkingDirectory(subDirectory)) {
					if (!ftpClient.makeDirectory(subDirectory)) {
						LogUitl.d("create dir fail========");
						return false;
					} else {
						ftpClient.changeWorkingDirectory(subDirectory);
					}
				}

				start = end + 1;
				end = directory.indexOf("/", start);
			} while (end > start);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Needs a logged-in client; the file is stored under its local name inside the directory
	 * createDirectory entered.
	 */
	private static synchronized boolean uploadFile(String localPath, String serverPath) {
		try {
			long currentSize = 0;
			// 本地文件不存在的话
			File localFile = new File(localPath);
			if (!localFile.exists()) {
				LogUitl.d("local file not exists=" + localPath);
				return false;
			}
			if (createDirectory(serverPath)) {
				long serverSize = 0;
				String fileName = localFile.getName(); // 文件名称
				long localSize = localFile.length(); // 本地文件大小

				FTPFile[] files = ftpClient.listFiles(fileName);
				if (files.length == 0) {
					LogUitl.d("server file not exists=====");
				} else {
					serverSize = files[0].getSize();

				}
				// Deleting any remote copy resets the offset to 0; if deletion fails, the REST
				// offset and the local seek both skip the remote size, resuming the upload.
				if (ftpClient.deleteFile(fileName)) {
					serverSize = 0;
				}
				RandomAccessFile raf = new RandomAccessFile(localFile, "r");
				// The +1 avoids division by zero for files under 100 bytes. For 1000 bytes step is
				// 11, so percent rises by one every 11 bytes and ends at 90; the final 100 comes
				// from the caller.
				long step = localSize / 100 + 1;
				long percent = 0;
				// Uploads use passive mode, downloads use active mode.
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				ftpClient.setRestartOffset(serverSize);
				raf.seek(serverSize);
				// The stream must be closed before completePendingCommand, which reads the
				// server's final transfer reply and decides the return value.
				OutputStream output = ftpClient.storeFileStream(fileName);
				LogUitl.d(fileName + "output=====" + (output == null));
				byte[] b = new byte[1024];
				int length = 0;
				while ((length = raf.read(b)) != -1) {
					output.write(b, 0, length);
					currentSize = currentSize + length;
					if (currentSize / step != percent) {
						percent = currentSize / step;
						// Only even percentages are reported, halving callback traffic.
						if (percent % 2 == 0) {
							if (mFtpBackCallResult != null) {
								mFtpBackCallResult.uploadBackCall((int) percent);
							}
						}
					}
				}
				raf.close();
				output.flush();
				output.close();
				return ftpClient.completePendingCommand();
			} else {
				LogUitl.d("server create dir  muff======");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void ftpDownloadExistsThread(final String localDir, final String remoteDir,
			final String serviceFileName) {
		// Here an exception also reports -1, unlike the upload thread.
		new Thread() {
			public void run() {
				try {
					boolean flag = connect();
					if (flag) {
						boolean re = downloadFile(localDir, remoteDir, serviceFileName);
						if (re) {
							closeFTP();
							LogUitl.d("down success");
							if (mFtpBackCallResult != null) {
								mFtpBackCallResult.downBackCall(100);
							}
						} else {
							LogUitl.d("down fail");
							if (mFtpBackCallResult != null) {
								mFtpBackCallResult.downBackCall(-1);
							}
						}
					} else if (mFtpBackCallResult != null) {
						mFtpBackCallResult.downBackCall(-1);
					}
				} catch (Exception e) {
					if (mFtpBackCallResult != null) {
						mFtpBackCallResult.downBackCall(-1);
					}
				}
			}
		}.start();
	}

	public static void ftpDownloadNotExistsThread(final String localDir, final String remoteDir,
			final String serviceFileName) {
		try {
			boolean flag = connect();
			if (flag) {
				boolean re = downloadFile(localDir, remoteDir, serviceFileName);
				if (re) {
					closeFTP();
					if (mFtpBackCallResult != null) {
						mFtpBackCallResult.downBackCall(100);
					}
					LogUitl.d("down success");
				} else {
					if (mFtpBackCallResult != null) {
						mFtpBackCallResult.downBackCall(-1);
					}
					LogUitl.d("down fail");
				}
			} else if (mFtpBackCallResult != null) {
				mFtpBackCallResult.downBackCall(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mFtpBackCallResult != null) {
				mFtpBackCallResult.downBackCall(-1);
			}
		}
	}

	// 下载文件
	private synchronized static boolean downloadFile(String localDir, String remoteDir, String serverFileName)
			throws Exception {
		// remoteDir is joined directly, so it needs a trailing "/"; an empty listing means the
		// file is missing.
		FTPFile[] files = ftpClient.listFiles(remoteDir + serverFileName);
		if (files.length == 0) {
			LogUitl.d("server file  not exists");
			return false;
		}
		if (!new File(localDir).exists()) {
			// mkdir creates only the last level, and localDir also needs a trailing separator when
			// joined below.
			new File(localDir).mkdir();
		}
		long serverSize = files[0].getSize();
		// Strips any path in the server-reported name so the file is written inside localDir.
		String localName = localFileName(files[0].getName());
		if (localName == null) {
			LogUitl.d("server file name invalid");
			return false;
		}
		File localFile = new File(localDir + localName);
		long localSize = 0;
		// With the old file deleted and localSize 0, append mode and a zero restart offset amount
		// to a full download.
		if (localFile.exists()) {
			localFile.delete();
			LogUitl.d("local file exists ,delete exists file going");
		}

		long step = serverSize / 100 + 1;
		long percent = 0;
		long currentSize = localSize;
		ftpClient.enterLocalActiveMode();
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		OutputStream out = new FileOutputStream(localFile, true);
		ftpClient.setRestartOffset(localSize);
		InputStream input = ftpClient.retrieveFileStream(remoteDir + serverFileName);
		byte[] b = new byte[4096];
		int length = 0;
		while ((length = input.read(b)) != -1) {
			out.write(b, 0, length);
			currentSize += length;
			if (currentSize / step != percent) {
				percent = currentSize / step;
				LogUitl.d("percent===========" + percent);
				if (percent % 2 == 0) {
					if (mFtpBackCallResult != null) {
						mFtpBackCallResult.downBackCall((int) percent);
					}
				}
			}
		}
		out.flush();
		out.close();
		input.close();
		return ftpClient.completePendingCommand();
	}

	/**
	 * Keeps the text after the last '/' or '\\'; e.g. "x/y\\a.apk" gives "a.apk", while "x/", "."
	 * or ".." give null.
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(index + 1);
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	// 取文件列表
	public static void getFiles(final String dir, final String filePath, final Handler handler) {
		// Posts a message with what 3 carrying the FTPFile[] in obj and the file text under
		// "detail", 44 when connect fails, or 4 on an exception.
		new Thread() {
			public void run() {
				try {
					boolean flag = connect();
					if (flag) {
						FTPFile[] files = ftpClient.listFiles(dir);
						String result = getNewVersionDetail(filePath);
						Log.d("sbh", "detail=========" + result);
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 3;
							msg.obj = files;
							Bundle bundle = new Bundle();
							bundle.putString("detail", result);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
						closeFTP();
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 44;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 4;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Reads the whole remote file into a string with the platform default charset; returns "" if
	 * no stream opens, or the part read so far on an error.
	 */
	private static synchronized String getNewVersionDetail(String filePath) {
		StringBuffer sb = new StringBuffer();
		InputStream input = null;
		int read = 0;
		try {
			Log.d("sbh", "filePath=======" + filePath);
			ftpClient.enterLocalActiveMode();
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			input = ftpClient.retrieveFileStream(filePath);
			Log.d("sbh", "input=======" + input);
			if (input != null) {
				byte[] b = new byte[8096];
				while ((read = input.read(b)) != -1) {
					sb.append(new String(b, 0, read));
				}
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Disconnects only an open connection and logs errors instead of throwing.
	 */
	private static void closeFTP() {
		try {
			if (ftpClient.isConnected()) {
				ftpClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
