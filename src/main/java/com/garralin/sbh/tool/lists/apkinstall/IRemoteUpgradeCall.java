package com.garralin.sbh.tool.lists.apkinstall;

public interface IRemoteUpgradeCall {
	/**
	 * @param code 0 无新版本, -1 登陆失败, -2 下载失败, -3 检查失败
	 */
	void remoreUpgradeCallResult(int code);
	void remoteUpgradeCallResultByCheckAndCall(String fileName, String detail);
}
