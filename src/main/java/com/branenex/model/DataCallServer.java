package com.branenex.model;

/**
 * Session description text with its m-line index and mid, tagged with a call id.
 */
public class DataCallServer {
	public String sdp;
	public int sdpMLineIndex;
	public String sdpMid;
	public long callId;
}
