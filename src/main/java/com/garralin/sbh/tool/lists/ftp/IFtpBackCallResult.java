/*
 * Listener for percentages; 100 means success, -1 failure.
 */
package com.garralin.sbh.tool.lists.ftp;

public interface IFtpBackCallResult {
	void uploadBackCall(int percent);
	void downBackCall(int percent);
	
}
