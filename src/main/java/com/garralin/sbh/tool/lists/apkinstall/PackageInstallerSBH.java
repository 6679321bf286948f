/*
 * Installs an APK by running the device's pm install -r as a child process, logs everything it
 * prints, and reports whether the install succeeded.
 */
package com.garralin.sbh.tool.lists.apkinstall;

import com.garralin.sbh.tool.lists.logcats.LogUitl;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PackageInstallerSBH {
	/**
	 * 静默安装，调用设备的 pm install -r
	 */
	public static boolean installStatic(String path) {
		try {
			// Merging stderr into stdout means the single read loop drains both streams, so
			// failure text also reaches the log.
			Process process = new ProcessBuilder("pm", "install", "-r", path).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			LogUitl.d("pm install========" + sb);
			// Both conditions must hold: exit code 0 and Success in the output. Any exception ends
			// in false.
			return process.waitFor() == 0 && sb.toString().contains("Success");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
