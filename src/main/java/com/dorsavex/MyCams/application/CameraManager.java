/*
 * Base of the per-camera-type managers. It holds the Cam, an optional MainActivity and state
 * shared with subclasses: the last HTTP error, the multi-cam flag, the OSD flag, a busy flag and
 * the last detection and infrared states. Subclasses declare which commands their camera offers
 * through the setCde* and setAudio setters, and InitCommands then passes those flags to the
 * activity so its buttons match. Every camera action is abstract and may throw
 * UnsupportedCamAction or UnavailableCamException; checkOSDSet and stopAllAsyncTasks have defaults
 * that a subclass can override.
 */
package com.dorsavex.MyCams.application;

import com.dorsavex.MyCams.MainActivity;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.exception.UnavailableCamException;
import com.dorsavex.MyCams.exception.UnsupportedCamAction;
import com.dorsavex.MyCams.vo.Cam;
import com.dorsavex.MyCams.vo.CamLog;

import java.util.List;

/**
 * Drives one camera. Built with a MainActivity it updates that screen; built from a Cam only
 * (logs, multi-cams, auto-snapshots) getActivity() returns null.
 */
public abstract class CameraManager {

	/**
	 * Null only when the no-argument constructor was used; getHttpHeader reads it and so needs a
	 * camera.
	 */
	private Cam camera;
	/**
	 * Set only by the two-argument constructor; InitCommands calls it directly and so needs that
	 * constructor.
	 */
	private MainActivity activity;

	/**
	 * Protected so subclasses can record the last HTTP failure; it stays null until one does.
	 */
	protected String httpErrorMessage = null;
	protected boolean multicams = false;
	protected boolean osdSet = false;

	/**
	 * A plain flag kept through its getter and setter; nothing in this class reads it.
	 */
	private boolean camActionOnGoing = false;
	/**
	 * Both start as "UNKNOWN"; only the detection state has a setter here.
	 */
	private String detectionStatus = "UNKNOWN";
	private String irStatus = "UNKNOWN";

	// Commands the camera type offers; InitCommands shows or greys the matching buttons.
	private boolean cdeDetection = false;
	private boolean cdeDirections = false;
	private boolean cdeInfraRed = false;
	private boolean cdeMode = false;
	private boolean cdePresetPositions = false;
	private boolean cdeSnapshot = false;
	private boolean audio = false;

	public CameraManager() {
	}

	/**
	 * Rejects a null Cam with InvalidCamException, so a manager built through this path always
	 * holds a camera.
	 */
	public CameraManager(Cam camera) throws InvalidCamException {
		if (camera == null) {
			throw new InvalidCamException("No cam given");
		}
		this.camera = camera;
	}

	public CameraManager(Cam camera, MainActivity activity) throws InvalidCamException {
		// Chains to the Cam constructor so the same null check runs before the activity is kept.
		this(camera);
		this.activity = activity;
	}

	public Cam getCamera() {
		return camera;
	}

	public MainActivity getActivity() {
		return activity;
	}

	public String getHttpHeader() {
		// Picks the URL scheme from the Cam's https flag: "https" when it is set, otherwise
		// "http".
		return camera.isHttps() ? "https" : "http";
	}

	public String getHttpErrorMessage() {
		return httpErrorMessage;
	}

	public void setMulticams(boolean multicams) {
		this.multicams = multicams;
	}

	public boolean isOSDSet() {
		return osdSet;
	}

	public boolean isCamActionOnGoing() {
		return camActionOnGoing;
	}

	public void setCamActionOnGoing(boolean camActionOnGoing) {
		this.camActionOnGoing = camActionOnGoing;
	}

	public String getDetectionStatus() {
		return detectionStatus;
	}

	public void setDetectionStatus(String detectionStatus) {
		this.detectionStatus = detectionStatus;
	}

	public String getIrStatus() {
		return irStatus;
	}

	public void setCdeDetection(boolean cdeDetection) {
		this.cdeDetection = cdeDetection;
	}

	public void setCdeDirections(boolean cdeDirections) {
		this.cdeDirections = cdeDirections;
	}

	public void setCdeInfraRed(boolean cdeInfraRed) {
		this.cdeInfraRed = cdeInfraRed;
	}

	public void setCdeMode(boolean cdeMode) {
		this.cdeMode = cdeMode;
	}

	public void setCdePresetPositions(boolean cdePresetPositions) {
		this.cdePresetPositions = cdePresetPositions;
	}

	public void setCdeSnapshot(boolean cdeSnapshot) {
		this.cdeSnapshot = cdeSnapshot;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	/**
	 * Shows, hides or greys the main screen's buttons for the commands this camera offers.
	 */
	public void InitCommands() {
		// Every flag defaults to false, so a command whose setter the subclass never called is
		// passed as false.
		activity.InitCdeDetection(cdeDetection);
		activity.InitCdeSnapshot(cdeSnapshot);
		activity.InitCdePresetPositions(cdePresetPositions);
		activity.InitCdeDirections(cdeDirections);
		activity.InitCdeMode(cdeMode);
		activity.InitCdeInfraRed(cdeInfraRed);
		activity.InitAudio(audio);
	}

	/**
	 * MJPEG cameras put no time on their pictures; the HD manager asks its camera.
	 */
	public void checkOSDSet() throws UnsupportedCamAction, UnavailableCamException {
		// The default resets the flag to false instead of keeping a value from an earlier check.
		osdSet = false;
	}

	public abstract void camUp(int currentStep) throws UnsupportedCamAction, UnavailableCamException;

	public abstract void camDown(int currentStep) throws UnsupportedCamAction, UnavailableCamException;

	public abstract void camLeft(int currentStep) throws UnsupportedCamAction, UnavailableCamException;

	public abstract void camRight(int currentStep) throws UnsupportedCamAction, UnavailableCamException;

	public abstract void detectionOn() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void detectionOff() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void reboot() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void setPresetPosition(int preset) throws UnsupportedCamAction, UnavailableCamException;

	public abstract void takeSnapshot() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void irCutOn() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void irCutOff() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void inMode() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void outMode() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void startAudio() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void stopAudio() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void removeAudio();

	public abstract void logout() throws UnsupportedCamAction, UnavailableCamException;

	public abstract void disconnectFSApi() throws UnsupportedCamAction, UnavailableCamException;

	/**
	 * Cancels the manager's background tasks; a manager that runs none has nothing to cancel.
	 */
	public void stopAllAsyncTasks() {
	}

	public abstract AbstractMpegCamReader getMpegCamReader() throws UnsupportedCamAction, UnavailableCamException;

	public abstract AbstractMpegCamReader getMpegCamReader(String url) throws UnsupportedCamAction, UnavailableCamException;

	public abstract AbstractCamDetectionStatus getCamDetectionStatus() throws UnsupportedCamAction, UnavailableCamException;

	public abstract AbstractCamModeStatus getCamModeStatus() throws UnsupportedCamAction, UnavailableCamException;

	public abstract List<CamLog> getLogs();

	public abstract boolean checkCamDefined() throws UnsupportedCamAction, UnavailableCamException;

	public abstract Float getViewRation();

	public abstract int getViewWidth();

	public abstract int getViewHeight();
}
