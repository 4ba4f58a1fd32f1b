/*
 * Plain value holder for one camera log line: date, time, login, IP address and access type, each
 * kept as a String with no parsing or checks and null until set.
 */
package com.dorsavex.MyCams.vo;

/**
 * One entry of a camera's log, as EditLogs shows it.
 */
public class CamLog {

	private String dateLog;
	private String timeLog;
	private String login;
	private String ip;
	private String accessType;

	public String getDateLog() {
		return dateLog;
	}

	public void setDateLog(String dateLog) {
		this.dateLog = dateLog;
	}

	public String getTimeLog() {
		return timeLog;
	}

	public void setTimeLog(String timeLog) {
		this.timeLog = timeLog;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}
}
