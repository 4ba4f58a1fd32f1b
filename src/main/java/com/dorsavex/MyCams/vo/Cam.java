/*
 * Holds the settings of one camera: network address, port, credentials, type, stream choice, move
 * steps and snapshot options. It is a plain value object with a getter and setter for each field.
 * Callers build it through the all-field constructor, through the empty one and setters, or by
 * name alone. The nested enums list camera kinds and stream kinds, but the type and streamType
 * fields are plain strings, so nothing here checks their values against those enums.
 */
package com.dorsavex.MyCams.vo;

public class Cam {


	/**
	 * Camera kinds known to the app; the type field stores a String rather than one of these
	 * constants.
	 */
	public enum SupportedCamTypes {
		FOSCAM,HEDEN,FOSCAM_HD
	};
	
	/**
	 * Stream choices; streamType is likewise held as a String.
	 */
	public enum StreamTypes {
		MAIN,SUB
	};
	
	private long id;
	private String name;
	private String ip;
	private int port;
	private String login;
	private String password;
	private String detection;
	private String type;
	private boolean prefered;
	
	private boolean https;
	
	private String streamType;
	
	private boolean h264;
	/**
	 * The defaults of 10 and 30 only survive when the empty or name-only constructor is used,
	 * since the full constructor overwrites both.
	 */
	private int shortStep=10;
	private int longStep=30;
	
	private boolean forceSnapshot;
	/**
	 * Defaults to 5 under the same rule as the step fields.
	 */
	private int snapshotRefreshRate=5;
	
	private boolean autoSnapshot;
	private String periodSnapshot;
	private int requestCode;
	private String yearlyHour;
	
	
	/**
	 * Copies each argument straight into the field of the same name. Many neighbouring parameters
	 * share a type, such as ip, login, password, detection and type as Strings, and shortStep and
	 * longStep as ints. A swapped argument therefore still compiles and silently lands in the
	 * wrong field.
	 */
	public Cam(long id,String name, String ip, int port, String login,
			String password, String detection, String type, boolean prefered,boolean https,String streamType,
			boolean h264,int shortStep,int longStep,boolean forceSnapshot, int snapshotRefreshRate
			,boolean autoSnapshot,String periodSnapshot,int requestCode,String yearlyHour) {
		
		this.id=id;
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.login = login;
		this.password = password;
		this.detection = detection;
		this.type = type;
		this.prefered=prefered;
		
		this.https=https;
		this.streamType=streamType;
		this.h264=h264;
		
		this.shortStep=shortStep;
		this.longStep=longStep;
		
		this.forceSnapshot=forceSnapshot;
		this.snapshotRefreshRate=snapshotRefreshRate;
		
		this.autoSnapshot=autoSnapshot;
		this.periodSnapshot=periodSnapshot;
		this.requestCode=requestCode;
		
		this.yearlyHour=yearlyHour;
		
		
	}


	@Override
	public String toString() {
		// Lists every field in declaration order, with nulls printed as "null".
		return "Cam [id=" + id + ", name=" + name + ", ip=" + ip + ", port="
				+ port + ", login=" + login + ", password=" + password
				+ ", detection=" + detection + ", type=" + type
				+ ", prefered=" + prefered + ", https=" + https
				+ ", streamType=" + streamType + ", h264=" + h264
				+ ", shortStep=" + shortStep + ", longStep=" + longStep + ", forceSnapshot="
				+ forceSnapshot + ", snapshotRefreshRate=" + snapshotRefreshRate+
				",autoSnapshot="+autoSnapshot+",periodSnapshot="+periodSnapshot+",requestCode="+requestCode+",yearlyHour="+yearlyHour+"]";
	}

	


	/**
	 * Leaves object fields null and numbers and booleans at zero or false, apart from the three
	 * initialised defaults.
	 */
	public Cam() {
		
	}


	/**
	 * Sets only the name; all other fields keep the same values the empty constructor gives them.
	 */
	public Cam(String name) {
		super();
		this.name = name;
	
	}


	public boolean isForceSnapshot() {
		return forceSnapshot;
	}


	public void setForceSnapshot(boolean forceSnapshot) {
		this.forceSnapshot = forceSnapshot;
	}


	public int getSnapshotRefreshRate() {
		return snapshotRefreshRate;
	}


	public void setSnapshotRefreshRate(int snapshotRefreshRate) {
		this.snapshotRefreshRate = snapshotRefreshRate;
	}


	public boolean isHttps() {
		return https;
	}


	public void setHttps(boolean https) {
		this.https = https;
	}


	public boolean isH264() {
		return h264;
	}


	public void setH264(boolean h264) {
		this.h264 = h264;
	}


	public int getShortStep() {
		return shortStep;
	}


	public void setShortStep(int shortStep) {
		this.shortStep = shortStep;
	}


	public int getLongStep() {
		return longStep;
	}


	public void setLongStep(int longStep) {
		this.longStep = longStep;
	}


	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public String getDetection() {
		return detection;
	}


	public void setDetection(String detection) {
		this.detection = detection;
	}


	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getLogin() {
		return login;
	}
	
	public void setLogin(String login) {
		this.login = login;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * The parameter is named pwd but it is stored in password.
	 */
	public void setPassword(String pwd) {
		this.password = pwd;
	}


	public boolean isPrefered() {
		
		return prefered;
	}


	public void setPrefered(boolean prefered) {
		this.prefered = prefered;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public boolean isAutoSnapshot() {
		return autoSnapshot;
	
	}


	public void setAutoSnapshot(boolean autoSnapshot) {
		this.autoSnapshot = autoSnapshot;
	}


	public String getPeriodSnapshot() {
		return periodSnapshot;
	}


	public void setPeriodSnapshot(String periodSnapshot) {
		this.periodSnapshot = periodSnapshot;
	}


	public int getRequestCode() {
		return requestCode;
	}


	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}


	public String getYearlyHour() {
		return yearlyHour;
	}


	public void setYearlyHour(String yearlyHour) {
		this.yearlyHour = yearlyHour;
	}


	public String getStreamType() {
		return streamType;
	}
	
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

}
