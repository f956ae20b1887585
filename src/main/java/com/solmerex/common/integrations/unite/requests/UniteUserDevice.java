package com.solmerex.common.integrations.unite.requests;

/**
 * Usage counts for one user agent: totalUserCount is a boxed Integer that starts null, while the
 * session count and session time are primitive ints that start at 0, so an unset instance reads
 * null users but zero sessions.
 */
public class UniteUserDevice {

	private String userAgent;

	private Integer totalUserCount;

	private int totalSessionCount;

	private int totalSessionTime;

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Integer getTotalUserCount() {
		return totalUserCount;
	}

	public void setTotalUserCount(Integer totalUserCount) {
		this.totalUserCount = totalUserCount;
	}

	public int getTotalSessionCount() {
		return totalSessionCount;
	}

	public void setTotalSessionCount(int totalSessionCount) {
		this.totalSessionCount = totalSessionCount;
	}

	public int getTotalSessionTime() {
		return totalSessionTime;
	}

	public void setTotalSessionTime(int totalSessionTime) {
		this.totalSessionTime = totalSessionTime;
	}

}
