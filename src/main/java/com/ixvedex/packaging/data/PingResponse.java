/*
 * Holds the ping reply: running status, debug text, chat acceptance and version details.
 */
package com.ixvedex.packaging.data;

public class PingResponse {

	public enum RunningStatus { OK, INITIALIZING, ERROR }
	
	public RunningStatus status;
	public String debug_message;
	public boolean accept_chat;
	public VpaVersionInfo version_info;
}
