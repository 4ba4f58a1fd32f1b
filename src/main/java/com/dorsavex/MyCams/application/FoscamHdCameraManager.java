/*
 * Connects one network camera through the FSApi SDK and exposes it as a CameraManager: pan/tilt
 * moves, motion detection, infrared mode, presets, snapshots, audio, logs and a live video view.
 * The constructor logs in and starts a background thread that polls SDK status codes. Status codes
 * are turned into UI updates and follow-up requests by a handler that reads msg.arg1. After status
 * 1000 (connected) the video size is fetched, either over HTTP through the UrlCmd task or assumed
 * as 4:3, and a VideoView is added and started together with the Audio player. Some replies come
 * back later as status codes 66 and 69 and are parsed by parseresult into fields that later
 * commands reuse. The static IsRun flag is shared by all instances and stops the poller when
 * cleared.
 */
package com.dorsavex.MyCams.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.decoder.util.DecH264;
import com.dorsavex.MyCams.MainActivity;
import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.exception.UnavailableCamException;
import com.dorsavex.MyCams.exception.UnsupportedCamAction;
import com.dorsavex.MyCams.vo.Cam;
import com.dorsavex.MyCams.vo.CamLog;
import com.jallevan.sdk.AVStreamData;
import com.jallevan.sdk.FSApi;
import com.ixsavo.util.MyStatusListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FoscamHdCameraManager extends CameraManager {

	public final static String TAG = "MY_CAMS";

	static final String CODE_UNKNOWN = "UNKNOWN";

	/**
	 * Static and public, so each new instance replaces the previous handler. Messages are
	 * dispatched on msg.arg1, which carries an SDK status code.
	 */
	public static Handler mStatusMsgHandler;
	static final int[] CODE_PRESET_POSTION = { 31, 33, 35, 37 };
	static final String MODE_IN = "MODE_IN";
	static final String MODE_OUT = "MODE_OUT";
	static final String MODE_UNKNOWN = "MODE_UNKNOWN";
	static final String CODE_DETECTION_ON = "1";
	static final String CODE_DETECTION_OFF = "0";
	static final String STATUS_ON = "ON";
	static final String STATUS_OFF = "OFF";
	static final String STATUS_UNKNOWN = "UNKNOWN";

	static final int CODE_IRCUT_AUTO = 0;
	static final int CODE_IRCUT_MANUAL = 1;

	// cde 0:720P 1:640*480 2:320X240 3:640X360 4:320X180
	static final int CODE_720P = 0;
	static final int CODE_640_480 = 1;
	static final int CODE_320_240 = 2;
	static final int CODE_640_360 = 3;
	static final int CODE_320_180 = 4;

	static final int CODE_IRCUT_ON = 2;
	static final int CODE_IRCUT_OFF = 3;
	static final int CAM_UP = 0;
	static final int CAM_DOWN = 2;
	static final int CAM_LEFT = 4;
	static final int CAM_RIGHT = 6;
	static final int DEFAULT_STEP = 5;
	protected int current_step = 10;

	Context mContext;

	protected boolean isInLiveViewPage;
	/**
	 * SDK channel for this camera; it stays 0 in this class and is passed to every FSApi call that
	 * takes a channel.
	 */
	private int camId = 0;
	private boolean hasConnected;
	private boolean fsapiLogged = false;
	/**
	 * Set after a login failure or a disconnect so the constructor does not send a second login
	 * request.
	 */
	private boolean avoidLoopConnection = false;
	private boolean isAudioSteamStarted = false;
	private Audio audio;
	/**
	 * mAudio is the player started alongside the video view and stopped by removeAudio; the
	 * separate audio field is reached only through its getter and setter.
	 */
	private Audio mAudio = new Audio();
	private SoundPool sp;
	private boolean isVVStarted = false;
	private boolean isVideoStreamStarted = false;
	private boolean ismAudioStarted = false;
	/**
	 * Holds the STATUS_* text set from the motion detection reply of status 66.
	 */
	private String detectionStatus = CODE_UNKNOWN;
	private String irStatus = CODE_UNKNOWN;
	/**
	 * Defaults describe a 640x480 view with ratio 1.0; they change only when a resolution0 reply
	 * is handled in UrlCmd.onPostExecute.
	 */
	private Float viewRatio = 1.0f;
	private int viewWidth = 640;
	private int viewHeight = 480;
	private int nbPresetNamesDefined = 0;
	/**
	 * Filled by savePresetNames; a preset index in setPresetPosition is a position in this list.
	 */
	private List<String> presetNames = new ArrayList<String>();
	/**
	 * Copy of the last motion detection config read from the camera; detectionOn and detectionOff
	 * send it back with only isEnable changed, so they expect status 66 to have filled these
	 * fields first.
	 */
	private String isEnable;
	private String linkage;
	private String snapInterval;
	private String sensitivity;
	private String triggerInterval;
	private String schedule[];
	private String area[];

	public static boolean isIsRun() {
		return IsRun;
	}

	public static void setIsRun(boolean isRun) {
		IsRun = isRun;
	}

	public boolean isInLiveViewPage() {
		return isInLiveViewPage;
	}

	public void setInLiveViewPage(boolean isInLiveViewPage) {
		this.isInLiveViewPage = isInLiveViewPage;
	}

	/**
	 * Static, so clearing it in logout or disconnectFSApi stops the polling thread of every
	 * instance, and setting it in any constructor lets every poller keep running.
	 */
	protected static boolean IsRun = false;

	public boolean isVVStarted() {
		return isVVStarted;
	}

	public void setVVStarted(boolean isVVStarted) {
		this.isVVStarted = isVVStarted;
	}

	public boolean isVideoStreamStarted() {
		return isVideoStreamStarted;
	}

	public void setVideoStreamStarted(boolean isVideoStreamStarted) {
		this.isVideoStreamStarted = isVideoStreamStarted;
	}

	public Audio getAudio() {
		return this.audio;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}

	public FoscamHdCameraManager() {
		super();
	}

	public FoscamHdCameraManager(Cam cam) throws InvalidCamException {
		super(cam);
	}

	// CONSTRUCTOR
	public FoscamHdCameraManager(Cam camera, MainActivity mainActivity) throws InvalidCamException {
		// The parent constructor must run first, because getActivity and getCamera below read
		// state it stores.
		super(camera, mainActivity);
		mContext = mainActivity;

		// The loading overlay stays visible until startVideoStream, an open talk reply or a
		// disconnect hides it.
		if (mainActivity.rlLoading.getVisibility() != View.VISIBLE) {
			mainActivity.rlLoading.setVisibility(View.VISIBLE);
		}

		try {
			// A camera found not defined marks the activity as inaccessible and returns before the
			// handler, poller and login are set up, so no status is ever received for it.
			if (!checkCamDefined()) {
				getActivity().setCamAccessible(false);
				return;
			} else {
				getActivity().setCamAccessible(true);
			}
		} catch (UnsupportedCamAction e1) {
			Log.d(TAG, "New FoscamHdCameraManager UnsupportedCamAction -> " + e1);
			e1.printStackTrace();
		} catch (UnavailableCamException e1) {
			Log.d(TAG, "New FoscamHdCameraManager UnavailableCamException -> " + e1);
			e1.printStackTrace();
		}

		try {
			// Sends the OSD query asynchronously; osdSet is set later in UrlCmd.onPostExecute.
			checkOSDSet();
		} catch (UnsupportedCamAction e) {
			Log.d(TAG, "checkOSDSet UnsupportedCamAction -> " + e);
		} catch (UnavailableCamException e) {
			Log.d(TAG, "checkOSDSet UnavailableCamException -> " + e);
		}

		// Capability flags that tell the UI which commands this camera type offers.
		setCdeDetection(true);
		setCdeDirections(true);
		setCdeInfraRed(true);
		setCdeMode(true);
		setCdePresetPositions(true);

		// The snapshot command is turned off when the camera is reached over HTTPS.
		if (getCamera().isHttps()) {
			setCdeSnapshot(false);
		} else {
			setCdeSnapshot(true);
		}
		setAudio(true);

		// polling status messages from SDK
		IsRun = true;
		// The poller runs while IsRun is true. avoidLoopConnection is cleared so this instance may
		// log in below.
		isInLiveViewPage = true;
		avoidLoopConnection = false;

		// Created on the constructor's thread, so status codes are handled there, one message at a
		// time.
		mStatusMsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				String promoteString = "";

				// Codes 1 to 5 are login failures, 48 to 52 are talk results, 66 and 69 mean a
				// config reply is ready to read, and 1000 and 1001 are connect and disconnect.
				// Each case is written to the log.
				switch (msg.arg1) {
				case 0:
					promoteString = "LOGIN_SUCCESS";
					break;
				// Login failure codes 1, 3, 4 and 5 clear hasConnected, block any further login
				// and disable the audio button.
				case 1:
					promoteString = "Login Failed : USR/PWD Error --> No Audio !";
					hasConnected = false;
					avoidLoopConnection = true;
					if (getActivity() != null) {
						getActivity().setBtnAudio(false);
					}
					break;
				// Access deny only disables the audio button; hasConnected and avoidLoopConnection
				// are left unchanged.
				case 2:
					promoteString = "Login Failed : Access deny --> No Audio !";
					if (getActivity() != null) {
						getActivity().setBtnAudio(false);
					}
					break;
				case 3:
					promoteString = "Login Failed : Exceed max users --> No Audio !";
					hasConnected = false;
					avoidLoopConnection = true;
					if (getActivity() != null) {
						getActivity().setBtnAudio(false);
					}
					break;
				case 4:
					promoteString = "Login Failed : Connection failed --> No Audio !";
					hasConnected = false;
					avoidLoopConnection = true;
					if (getActivity() != null) {
						getActivity().setBtnAudio(false);
					}
					break;
				case 5:
					promoteString = "Login Failed : login error unknown --> No Audio !";
					hasConnected = false;
					avoidLoopConnection = true;
					if (getActivity() != null) {
						getActivity().setBtnAudio(false);
					}
					break;
				case 19:
					promoteString = "";
					break;
				case 20:
					promoteString = "";
					break;
				case 21:
					promoteString = "";
					break;
				case 48:// OPENTALK_SUC
					promoteString = "Open talk success";
					if (getActivity() != null) {
						getActivity().loading_hide();
					}
					break;
				case 50:// OPENTALK_NP
					promoteString = "Open talk Failed : used by an other user";
					if (getActivity() != null) {
						getActivity().loading_hide();
					}
					break;
				case 51:// CLOSETALK_SUC
					if (hasConnected) {
						promoteString = "Close talk success";
					}
					break;
				case 52:// CLOSETALK_FAIL
					promoteString = "Close talk Failed";
					break;
				case 66:
					// Reads the motion detection reply requested by getCamDetectionStatus, stores
					// every field for detectionOn/Off, then maps IsEnable to the tag: "1" gives
					// ON, "0" gives OFF, anything else, including "No result", gives UNK.
					String detectMotionDetect = FSApi.GetMotionDetectConfig(camId);
					saveMotionDetection(detectMotionDetect);
					// parseresult compares tag names ignoring case, so "IsEnable" here and
					// "isEnable" in saveMotionDetection find the same element.
					if (parseresult(detectMotionDetect, "IsEnable").equalsIgnoreCase("1")) {
						if (getActivity() != null) {
							getActivity().setDetection_tag("ON");
						}
						setDetectionStatus(STATUS_ON);
						promoteString = "MOTION_DETECT_CONFIG_SUCCESS: DETECTION_ON";
					} else if (parseresult(detectMotionDetect, "IsEnable").equalsIgnoreCase("0")) {
						if (getActivity() != null) {
							getActivity().setDetection_tag("OFF");
						}
						setDetectionStatus(STATUS_OFF);
						promoteString = "MOTION_DETECT_CONFIG_SUCCESS: DETECTION_OFF";
					} else {
						if (getActivity() != null) {
							getActivity().setDetection_tag("UNK");
						}
						setDetectionStatus(STATUS_UNKNOWN);
						promoteString = "MOTION_DETECT_CONFIG_SUCCESS: UNKNOWN";
					}
					break;
				case 69:
					// Reply to the preset request sent by getPresetNames; the list is parsed into
					// presetNames.
					String PresetList = FSApi.GetPresetPointList(camId);
					savePresetNames(PresetList);
					break;
				// On connection it enables audio and sends the follow-up requests in order; the
				// video view is built here, in the HTTPS branch of getVideoResolution or in
				// UrlCmd.onPostExecute.
				case 1000:
					promoteString = "hasConnected";
					hasConnected = true;
					getActivity().setBtnAudio(true);
					try {
						getVideoResolution();
						getPresetNames();
						getIrState();
						getCamDetectionStatus();
						getCamModeStatus();
					} catch (UnsupportedCamAction e) {
						Log.d(TAG, "Status 1000, UnsupportedCamAction " + e);
						e.printStackTrace();
					} catch (UnavailableCamException e) {
						Log.d(TAG, "Status 1000, UnavailableCamException " + e);
						e.printStackTrace();
					}
					break;
				case 1001:
					promoteString = "Disconnected";
					// A disconnect before any connection means login never worked, so the no-data
					// message is shown instead of a blank view.
					if (!hasConnected) {
						getActivity().setNodata(0, getActivity().getString(R.string.toast_cant_log));
					}
					hasConnected = false;
					avoidLoopConnection = true;
					if (vv != null) {
						vv.clearScreen();
					}
					getActivity().setBtnAudio(false);
					getActivity().loading_hide();
					break;
				default:
					promoteString = "Status : " + msg.arg1;
					break;
				}
				Log.d(TAG, promoteString);
			}
		};

		final MyStatusListener statusListener = new MyStatusListener();

		// Polls SDK status while IsRun is true; each cycle asks slots 0 to 3 and hands every
		// status it finds to the listener together with the slot index.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (IsRun) {
					for (int id = 0; id < 4; id++) {

						int StatusID = FSApi.getStatusId(id);

						// A negative id means no status is waiting; the 50 ms pause per empty slot
						// keeps the loop from spinning, so an idle cycle takes about 200 ms.
						if (StatusID < 0) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							statusListener.OnStatusCbk(StatusID, id, 0, 0, 0);
							Log.d(TAG, " StatusID for FOSCAM HD : " + id + " : " + StatusID);
						}

					}
				}
			}
		}).start();

		// The flags are set again before login, this time with the mode command turned off.
		if (!hasConnected && !avoidLoopConnection) {
			setCdeDetection(true);
			setCdeDirections(true);
			setCdeInfraRed(true);
			setCdeMode(false);
			setCdePresetPositions(true);
			if (getCamera().isHttps()) {
				setCdeSnapshot(false);
			} else {
				setCdeSnapshot(true);
			}
			InitCommands();
			// A stream type of "SUB" in any case gives SDK stream 0; every other value gives 1.
			int streamType = 1;
			if (camera.getStreamType().equalsIgnoreCase("SUB")) {
				streamType = 0;
			}
			Log.d(TAG, "Login REQUEST");

			// The camera port is passed twice, in two port arguments. The result arrives later as
			// a status code, not as a return value.
			FSApi.usrLogIn(1, camera.getIp(), camera.getLogin(), camera.getPassword(), streamType, camera.getPort(),
					camera.getPort(), "", camId);
			// Marks that disconnectFSApi must log out and stop audio.
			fsapiLogged = true;
		}
	}

	@Override
	public void camDown(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {

			Log.d(TAG, "Move DOWN requested.");
			FSApi.ptzMoveDown(camId);
			// The move runs until ptzStopRunnable fires currentStep * 50 ms later; a step of 10
			// gives a 500 ms move.
			ptzHandler.postDelayed(ptzStopRunnable, currentStep * 50);
		}
	}

	@Override
	public void camLeft(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			Log.d(TAG, "Move LEFT requested.");
			FSApi.ptzMoveLeft(camId);
			ptzHandler.postDelayed(ptzStopRunnable, currentStep * 50);
		}
	}

	@Override
	public void camRight(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			Log.d(TAG, "Move RIGHT requested.");
			FSApi.ptzMoveRight(camId);
			ptzHandler.postDelayed(ptzStopRunnable, currentStep * 50);
		}
	}

	@Override
	public void camUp(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			Log.d(TAG, "Move UP requested.");
			FSApi.ptzMoveUp(camId);
			ptzHandler.postDelayed(ptzStopRunnable, currentStep * 50);
		}
	}

	/**
	 * Created on the constructing thread, so the stop runs on that thread's looper.
	 */
	Handler ptzHandler = new Handler();

	/**
	 * Stops the PTZ
	 */
	Runnable ptzStopRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops movement on channel 0.
			FSApi.ptzStopRun(0);
		}
	};

	@Override
	public void detectionOff() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			// Resends the saved detection config with isEnable set to "0"; detectionOn does the
			// same with "1".
			isEnable = "0";
			FSApi.SetMotionDetectH264(isEnable, linkage, snapInterval, sensitivity, triggerInterval, schedule, area,
					camId);

		}
	}

	@Override
	public void detectionOn() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			isEnable = "1";
			FSApi.SetMotionDetectH264(isEnable, linkage, snapInterval, sensitivity, triggerInterval, schedule, area,
					camId);
		}
	}

	@Override
	public List<CamLog> getLogs() {
		List<CamLog> logs = null;
		// The log comes over HTTP with the cam's user and password, so it needs no SDK login
		// (EditLogs builds this manager from the Cam alone, without a context).
		{
			logs = new ArrayList<CamLog>();
			CamLog camlog;
			try {
				Log.d(TAG, "Getting logs.");

				// Allows network access on the calling thread, since this request runs
				// synchronously.
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// The camera's user and password go in the query string; the first 10 entries from
				// offset 0 are asked for.
				URI url = new URI(
						getHttpHeader() + "://" + getCamera().getIp() + ":" + getCamera().getPort()
								+ "/cgi-bin/CGIProxy.fcgi?cmd=getLog&offset=0&count=10&usr=" + getCamera().getLogin()
								+ "&pwd=" + getCamera().getPassword());

				// HTTP Get
				HttpGet httpget = new HttpGet();
				httpget.setURI(url);

				HttpParams httpParameters = new BasicHttpParams();
				// 30 s to connect and 35 s to wait for data; a timeout ends in the catch below and
				// returns whatever list was built so far.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 35000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclientLogs = new DefaultHttpClient(httpParameters);
				HttpResponse response = httpclientLogs.execute(httpget);

				if (response.getStatusLine().getStatusCode() == 200) {
					BufferedReader inStream = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));
					StringBuilder inputStringBuilder = new StringBuilder();
					// Lines are joined with '\n' kept; parseresult reads the whole body as XML.
					String line = inStream.readLine();
					while (line != null) {
						inputStringBuilder.append(line);
						inputStringBuilder.append('\n');
						line = inStream.readLine();
					}

					// "No result" means the reply had no totalCnt element or was not XML, so null
					// is returned instead of a list.
					String total = parseresult(inputStringBuilder.toString(), "totalCnt");
					if (total.equalsIgnoreCase("No result")) {
						return null;
					}
					// Only checks that totalCnt is numeric; a value that is not numeric throws,
					// and the catch returns the empty list.
					Integer.parseInt(total);
					total = parseresult(inputStringBuilder.toString(), "curCnt");
					// curCnt is the number of entries in this page; 0 returns null, so callers
					// must handle null as well as a list.
					int pageLogs = Integer.parseInt(total);
					if (pageLogs == 0) {
						return null;
					}

					// Entries are tags log0 to log(curCnt-1); each one is split into time, user,
					// IP and event type.
					for (int i = 0; i < pageLogs; i++) {
						String singleLogString = parseresult(inputStringBuilder.toString(), "log" + i);
						// Fields are separated by the literal text %2B: field 0 is Unix seconds, 1
						// the login, 2 the IP as an integer, 3 the event code.
						String lLogs[] = singleLogString.split("%2B");
						long unix_seconds = Long.parseLong(lLogs[0]);

						// *1000 is to convert seconds to milliseconds
						Date date = new Date(unix_seconds * 1000L);
						// the format of your date
						SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
						// the format of your time
						SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

						camlog = new CamLog();
						camlog.setDateLog(sdfDate.format(date));
						camlog.setTimeLog(sdfTime.format(date));
						camlog.setLogin(lLogs[1]);
						// The IP field is a decimal integer turned into dotted form by
						// ipConvDevToIpAdd.
						camlog.setIp(ipConvDevToIpAdd(lLogs[2]));

						// Codes 0 to 4 map to event names; any other code leaves the access type
						// unset.
						if (lLogs[3].equalsIgnoreCase("0")) {
							camlog.setAccessType("System power on");
						} else if (lLogs[3].equalsIgnoreCase("1")) {
							camlog.setAccessType("detection");
						} else if (lLogs[3].equalsIgnoreCase("2")) {
							camlog.setAccessType("login");
						} else if (lLogs[3].equalsIgnoreCase("3")) {
							camlog.setAccessType("logout");
						} else if (lLogs[3].equalsIgnoreCase("4")) {
							camlog.setAccessType("off line");
						}
						logs.add(camlog);
					}

				} else {
					// A non-200 reply yields a one-entry list that shows the HTTP reason phrase in
					// the IP column.
					httpErrorMessage = response.getStatusLine().getReasonPhrase();
					camlog = new CamLog();
					camlog.setTimeLog(" ");
					camlog.setDateLog("No Logs! ");
					camlog.setIp(httpErrorMessage);
					camlog.setLogin("HTTP error");
					camlog.setAccessType("Error");
					logs.add(camlog);
				}

			} catch (Exception e) {
				// A parse or network error is only logged; entries added before it are kept.
				Log.d(TAG, "Getting logs result Exception : " + e.getMessage());
			}
		}
		return logs;
	}

	private String ipConvDevToIpAdd(String ip) {
		long lip = Long.parseLong(ip);
		final long fstDigit = (long) (lip / 256 / 256 / 256);
		final long scnDigit = (long) ((lip - (256 * fstDigit * 256 * 256)) / 256 / 256);
		final long trdDigit = (long) ((lip - (256 * fstDigit * 256 * 256) - (256 * scnDigit * 256)) / 256);
		final long frtDigit = (long) (lip - (256 * fstDigit * 256 * 256) - (256 * scnDigit * 256) - (256 * trdDigit));
		return String.valueOf(String.valueOf(frtDigit)) + "." + String.valueOf(trdDigit) + "."
				+ String.valueOf(scnDigit) + "." + String.valueOf(fstDigit);
	}

	@Override
	public void inMode() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void outMode() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setPresetPosition(int preset) throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			// Index must be below the number of known names; with 3 names, preset 3 only shows
			// "Preset not defined3".
			if (presetNames.size() <= preset) {
				Toast.makeText(mContext, "Preset not defined" + preset, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, " -> " + presetNames.get(preset), Toast.LENGTH_SHORT).show();
				// The SDK is given both the index and the stored name of the preset.
				FSApi.GoPresetPoint(preset, presetNames.get(preset), camId);
			}
		}
	}

	@Override
	public void takeSnapshot() throws UnsupportedCamAction, UnavailableCamException {
		// kk is the 1 to 24 hour field, so the name sorts by date and time.
		String timestamp = (String) DateFormat.format("yyyyMMdd_kkmmss", new Date());
		String path = Environment.getExternalStorageDirectory().toString();
		new File(path + "/MyCams/Snapshots/" + getCamera().getName()).mkdirs();
		File filename = new File(path + "/MyCams/Snapshots/" + getCamera().getName() + "/" + getCamera().getName()
				+ "_" + timestamp + ".jpg");

		// Over HTTP the JPEG is fetched by the Snapshot task; otherwise the SDK saves a picture
		// into the camera's snapshot folder.
		if (getHttpHeader().equalsIgnoreCase("http")) {
			new Snapshot().execute(getHttpHeader() + "://" + getCamera().getIp() + ":" + getCamera().getPort()
					+ "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=" + getCamera().getLogin() + "&pwd="
					+ getCamera().getPassword());
		} else {
			File filenameFSApi = new File(path + "/MyCams/Snapshots/" + getCamera().getName());
			FSApi.snapPic(filenameFSApi.getPath(), camId);
		}

		if (mContext != null) {
			Toast.makeText(mContext, "snap requested", Toast.LENGTH_SHORT).show();
		}
	}

	public void irCutAuto() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			// Sends one of the CODE_IRCUT_* values; irCutOn and irCutOff use 2 and 3.
			FSApi.SetIRMode(CODE_IRCUT_AUTO, camId);
		}
	}

	@Override
	public void irCutOn() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			FSApi.SetIRMode(CODE_IRCUT_ON, camId);
		}
	}

	@Override
	public void irCutOff() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			FSApi.SetIRMode(CODE_IRCUT_OFF, camId);
		}
	}

	@Override
	public boolean checkCamDefined() throws UnsupportedCamAction, UnavailableCamException {
		boolean checkCamDefined = false;
		if (!getCamera().isHttps() && getCamera().isHttps()) {
			try {
				Log.d(TAG, "checkCamDefined : Checking if cam answer to an http request.");
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				URI url = new URI(getHttpHeader() + "://" + getCamera().getIp() + ":" + getCamera().getPort()
						+ "/cgi-bin/CGIProxy.fcgi?cmd=getDevInfo&usr=" + getCamera().getLogin() + "&pwd="
						+ getCamera().getPassword());

				// HTTP Get
				HttpGet httpget = new HttpGet();
				httpget.setURI(url);

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 35000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclientLogs = new DefaultHttpClient(httpParameters);
				HttpResponse response = httpclientLogs.execute(httpget);

				if (response.getStatusLine().getStatusCode() == 200) {
					checkCamDefined = true;
				}
			} catch (Exception e) {
				Log.d(TAG, "Checking -> Exception : " + e.getMessage());
			}
		} else {
			checkCamDefined = true;
		}
		return checkCamDefined;
	}

	@Override
	public void checkOSDSet() throws UnsupportedCamAction, UnavailableCamException {
		// Over HTTPS the OSD flag is set to false at once; over HTTP the setting is fetched and
		// applied in UrlCmd.onPostExecute when the reply holds isEnableTimeStamp.
		if (getCamera().isHttps()) {
			osdSet = false;
		} else {
			new UrlCmd().execute(getHttpHeader() + "://" + getCamera().getIp() + ":" + getCamera().getPort()
					+ "/cgi-bin/CGIProxy.fcgi?cmd=getOSDSetting&usr=" + getCamera().getLogin() + "&pwd="
					+ getCamera().getPassword());
		}
	}

	@Override
	public void reboot() throws UnsupportedCamAction, UnavailableCamException {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity().getApplicationContext(), "Reboot ", Toast.LENGTH_SHORT).show();
			// Shows the rebooting message in the no-data area right after the request;
			// hasConnected is not changed here.
			FSApi.Reboot(camId);
			getActivity().setNodata(0, getActivity().getString(R.string.toast_rebooting));

		}
	}

	@Override
	public void logout() throws UnsupportedCamAction, UnavailableCamException {
		// Clearing IsRun also ends the status polling thread.
		FSApi.usrLogOut(camId);
		IsRun = false;
	}

	@Override
	public AbstractCamDetectionStatus getCamDetectionStatus() throws UnsupportedCamAction, UnavailableCamException {
		Log.d(TAG, "RequestMotionDetectConfig for cam " + camId);
		// Returns null; the config is read later when status 66 arrives.
		FSApi.RequestMotionDetectConfig(camId);
		return null;
	}

	public void getIrState() throws UnsupportedCamAction, UnavailableCamException {
	}

	public void getPresetNames() throws UnsupportedCamAction, UnavailableCamException {
		// The list arrives later with status 69 and is read in savePresetNames.
		FSApi.RequestPresetPointList(camId);
	}

	@Override
	public AbstractCamModeStatus getCamModeStatus() throws UnsupportedCamAction, UnavailableCamException {
		return null;
	}

	@Override
	public AbstractMpegCamReader getMpegCamReader() throws UnsupportedCamAction, UnavailableCamException {
		return null;
	}

	@Override
	public AbstractMpegCamReader getMpegCamReader(String url) throws UnsupportedCamAction, UnavailableCamException {
		return null;
	}

	/**
	 * Built once the stream size is known; cleared on disconnect in the status handler.
	 */
	private VideoView vv;

	public VideoView getVv() {
		return vv;
	}

	public void setVv(VideoView vv) {
		this.vv = vv;
	}

	private String parseresult(String result, String paramToGet) {
		// Returned unchanged when the text cannot be parsed or has no element with that name.
		String cmdResult = "No result";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations so that no external entity is resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Used when the parser does not accept the DOCTYPE feature; entity references are then
			// not expanded.
			dbf.setExpandEntityReferences(false);
		}
		DocumentBuilder db;
		InputSource is;
		Document doc = null;
		try {
			db = dbf.newDocumentBuilder();
			is = new InputSource();
			// Text without a CGI_Result root is wrapped in a data element so it still has one root
			// element.
			if (!result.contains("CGI_Result")) {
				is.setCharacterStream(new StringReader("<data>" + result + "</data>"));
			} else {
				is.setCharacterStream(new StringReader(result));
			}
			doc = db.parse(is);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A reply that is not XML, such as an error page, gives no result.
		if (doc == null) {
			return cmdResult;
		}

		NodeList CGI = doc.getChildNodes();
		// A document with no child nodes shows a toast and gives no result.
		if (CGI.getLength() == 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_not_an_xml_camfile),
					Toast.LENGTH_SHORT).show();
			return cmdResult;
		}
		// Only direct children of the top-level nodes are checked, ignoring case; if a name occurs
		// more than once, the last match wins.
		for (int i = 0; i < CGI.getLength(); i++) {
			Element e = (Element) CGI.item(i);
			NodeList nodeList = e.getChildNodes();
			for (int j = 0; j < nodeList.getLength(); j++) {
				Node node = (Node) nodeList.item(j);
				if (node.getNodeName().equalsIgnoreCase(paramToGet)) {
					cmdResult = node.getTextContent();
				}
			}
		}

		return cmdResult;
	}

	private void saveMotionDetection(String detectedMotion) {
		// Each missing tag is stored as "No result", and that text is then sent back by
		// detectionOn/Off.
		isEnable = parseresult(detectedMotion, "isEnable");
		linkage = parseresult(detectedMotion, "linkage");
		snapInterval = parseresult(detectedMotion, "snapInterval");
		sensitivity = parseresult(detectedMotion, "sensitivity");
		triggerInterval = parseresult(detectedMotion, "triggerInterval");
		List<String> elem = new ArrayList<String>();
		// Seven schedule entries, schedule0 to schedule6.
		for (int i = 0; i <= 6; i++) {
			elem.add(parseresult(detectedMotion, "schedule" + String.valueOf(i)));
		}
		schedule = new String[elem.size()];
		elem.toArray(schedule);

		elem.clear();
		// Ten area entries, area0 to area9.
		for (int i = 0; i <= 9; i++) {
			elem.add(parseresult(detectedMotion, "area" + String.valueOf(i)));
		}
		area = new String[elem.size()];
		elem.toArray(area);
	}

	private void savePresetNames(String presetNamesList) {
		// A reply without cnt gives "No result", and Integer.valueOf then throws
		// NumberFormatException; otherwise tags point0 to point(cnt-1) are read in order.
		nbPresetNamesDefined = Integer.valueOf(parseresult(presetNamesList, "cnt"));
		presetNames.clear();
		for (int i = 0; i < nbPresetNamesDefined; i++) {
			presetNames.add(parseresult(presetNamesList, "point" + String.valueOf(i)));
		}

	}

	public void getVideoResolution() throws UnsupportedCamAction, UnavailableCamException {
		// Over HTTP the size comes from the camera's stream parameters in UrlCmd.onPostExecute;
		// otherwise a 4:3 view is built directly.
		if ("http".equals(getHttpHeader())) {
			new UrlCmd().execute(getHttpHeader() + "://" + getCamera().getIp() + ":" + getCamera().getPort()
					+ "/cgi-bin/CGIProxy.fcgi?cmd=getVideoStreamParam&usr=" + getCamera().getLogin() + "&pwd="
					+ getCamera().getPassword());
		} else {
			getActivity().videoRatio = 4f / 3f;
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			// Fit to the screen width, then to the height if too tall: on a 1920x1080 display the
			// height would be 1440, so it becomes 1080 and the width 1440.
			int width = display.getWidth();
			int height = (int) (width / getActivity().videoRatio);
			if (height > display.getHeight()) {
				height = display.getHeight();
				width = (int) (height * getActivity().videoRatio);
			}

			vv = new VideoView(mContext, width, height);
			vv.setVVMetric(width, height);

			RelativeLayout rlVv = getActivity().getRLvv();
			try {
				// If the view cannot be added, nothing is started and the flags stay false.
				rlVv.addView(vv, width, height);
			} catch (Exception e) {
				Log.d(TAG, "RelativeLayout rlVv Exception : " + e.getMessage());
				return;
			}

			getActivity().setVideoRatio();
			// The decode thread starts before the SDK stream is enabled, so frames are read only
			// after startVideoStream sets its flag.
			vv.start();
			isVVStarted = true;
			vv.startVideoStream();
			mAudio.start();
			ismAudioStarted = true;
		}
	}

	class Snapshot extends AbstractSnapshot {
		private static final String TAG = "MY_CAMS";
		/**
		 * Taken when the task is created, so the saved file name and the text drawn on it show the
		 * request time, not the download time.
		 */
		private String timestamp = (String) DateFormat.format("yyyyMMdd_kkmmss", new Date());

		@Override
		protected Bitmap doInBackground(String... uri) {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response;
			Bitmap bitmap = null;
			// Cleared so that a reason phrase from an earlier request is not reported again.
			httpErrorMessage = null;

			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				if (response.getStatusLine().getStatusCode() == 200) {

					HttpEntity entity = response.getEntity();
					// Buffers the whole body so the stream can be read completely by the decoder.
					BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
					InputStream input = b_entity.getContent();

					// Yields null for data that is not an image; compress then throws and the
					// catch below handles it.
					bitmap = BitmapFactory.decodeStream(input);
					// Save last shot
					FileOutputStream out = null;
					String path = Environment.getExternalStorageDirectory().toString();
					// Also keeps a fixed "_last" copy per camera at JPEG quality 90, which the
					// next snapshot overwrites.
					File filename = new File(path + "/MyCams/Snapshots/Snapshot_" + getCamera().getName()
							+ "_last.jpg");

					try {
						out = new FileOutputStream(filename);
					} catch (FileNotFoundException e) {
						Log.d(TAG, "File not found exception : " + e.getMessage());
						e.printStackTrace();
					}
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();

					} catch (IOException e) {
						Log.d(TAG, "Snapshot IO exception : " + e.getMessage());
						e.printStackTrace();
					} catch (Exception e) {
						Log.d(TAG, "Snapshot exception : " + e.getMessage());
						// Shows the toast and returns null only when the bitmap is null or the
						// exception has no message; otherwise the bitmap is still returned.
						if (bitmap != null && e.getMessage() != null) {
						} else {
							Toast.makeText(mContext,
									getActivity().getString(R.string.snapshot_not_available),
									Toast.LENGTH_SHORT).show();
							return null;
						}
					}

				} else {
					// On a non-200 reply the reason phrase is kept in httpErrorMessage and null is
					// returned.
					httpErrorMessage = response.getStatusLine().getReasonPhrase();
					return null;
				}
			} catch (SocketTimeoutException e1) {
				Log.d(TAG, "Cam snapshot result SocketTimeoutException : " + e1);
				e1.printStackTrace();
			} catch (ConnectTimeoutException e1) {
				Log.d(TAG, "Cam detection result ConnectTimeoutException : " + e1);
				e1.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception : " + e);
			}

			Log.d(TAG, "Snapshot ongoing ");
			return bitmap;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(final Bitmap result) {

			// Null and zero-byte results are only logged.
			if (result == null) {
				Log.d(TAG, "Snapshot result FALSE!");
			} else if (result.getByteCount() == 0) {
				Log.d(TAG, "Snapshot result empty!");
			} else {
				FileOutputStream out = null;
				String path = Environment.getExternalStorageDirectory().toString();
				new File(path + "/MyCams").mkdir();
				new File(path + "/MyCams/Snapshots/" + getCamera().getName()).mkdir();
				// In multi-camera mode or during auto snapshots, only the "_last" copy from
				// doInBackground is kept.
				if (multicams
						|| (getActivity() != null && getActivity().isUsed_autosnapshot() == true)) {
					// Do not save a snapshot
				} else {
					File filename = new File(path + "/MyCams/Snapshots/" + getCamera().getName()
							+ "/" + getCamera().getName() + "_" + timestamp + ".jpg");
					Log.d(TAG, "Creating new snapshot with date");
					try {
						out = new FileOutputStream(filename);
					} catch (FileNotFoundException e) {
						Log.d(TAG, "File not found exception : " + e.getMessage());
						e.printStackTrace();
					}
					try {
						// A mutable ARGB copy is needed because a Canvas cannot draw on a decoded,
						// immutable bitmap.
						Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
						Canvas canvas = new Canvas(mutableBitmap);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(Color.RED);
						paint.setTextSize(15);
						float text_x = 20;
						float text_y = 20;
						// The timestamp is drawn in red at (20, 20) only when osdSet is true.
						if (osdSet == true) {
							canvas.drawText(timestamp, text_x, text_y, paint);
						}
						mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();

						// The saved toast appears only for manual snapshots of the camera that is
						// currently in use.
						if (getActivity() != null
								&& getActivity().isUsed_autosnapshot() != true
								&& getActivity().used_cam_name == getCamera()
										.getName()) {
							Toast.makeText(
									getActivity()
											.getApplicationContext(),
											getActivity().getString(R.string.toast_snap_saved),
									Toast.LENGTH_SHORT).show();
						}
					} catch (IOException e) {
						Log.d(TAG, "Snapshot IO exception : " + e.getMessage());
						e.printStackTrace();
					} catch (Exception e) {
						Log.d(TAG, "Snapshot exception : " + e.getMessage());
						if (result != null && e.getMessage() != null) {
						} else {
							Toast.makeText(
									getActivity()
											.getApplicationContext(),
											getActivity().getString(R.string.snapshot_not_available),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	class UrlCmd extends AsyncTask<String, Void, String> {

		private static final String TAG = "MY_CAMS";

		@Override
		protected String doInBackground(String... uri) {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response;
			// Stays empty for other exceptions, and onPostExecute then only logs it.
			String responseString = "";
			httpErrorMessage = null;

			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
					responseString = convertStreamToString(b_entity.getContent());

				} else {
					httpErrorMessage = response.getStatusLine().getReasonPhrase();
					return "";
				}
			} catch (SocketTimeoutException e1) {
				// Timeouts return marker texts that onPostExecute checks for by value.
				responseString = "Data reception Timeout";
				Log.d(TAG, "Cam UrlCmd result SocketTimeoutException : " + e1);
				e1.printStackTrace();
			} catch (ConnectTimeoutException e1) {
				responseString = "Connection Timeout";
				Log.d(TAG, "Cam UrlCmd result ConnectTimeoutException : " + e1);
				e1.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception : " + e);
			}
			// Logs only the command name; the URL must contain "&usr=" for getUrlCmd to succeed.
			Log.d(TAG, "UrlCmd ongoing : " + getUrlCmd(uri[0]));
			return responseString;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(final String result) {
			// A timeout sets the detection tag to UNKNOWN and shows a toast; the marker text then
			// matches none of the reply cases below.
			if (result.equalsIgnoreCase("Connection Timeout")) {
				getActivity().setDetection_tag("UNKNOWN");
				Log.d(TAG, "UrlCmd : Connection TimeOut");
				Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_connection_timeout),
						Toast.LENGTH_SHORT).show();
			} else if (result.equalsIgnoreCase("Data reception Timeout")) {
				getActivity().setDetection_tag("UNKNOWN");
				Log.d(TAG, "UrlCmd : Data TimeOut");
				Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_data_timeout),
						Toast.LENGTH_SHORT).show();
			}
			if (result == null) {
				Log.d(TAG, "UrlCmd result NULL!");
			} else if (result.length() == 0) {
				Log.d(TAG, "UrlCmd result empty!");
			} else if (result.contains("resolution0")) {
				String resolut = parseresult(result, "resolution0");
				int resolution = Integer.valueOf(resolut);
				Log.d(TAG, "UrlCmd Get resolution : " + parseresult(result, "resolution0"));
				// Code 3 gives 640x360, a ratio of 640/360 = 1.78 and a 16:9 video ratio. Code 1
				// gives 640x480 and 4:3.
				switch (resolution) {
				case CODE_720P:
					getActivity().videoRatio = 16f / 9f;
					viewWidth = 1280;
					viewHeight = 720;
					viewRatio = (float) viewWidth / viewHeight;
					break;
				case CODE_640_480:
					getActivity().videoRatio = 4f / 3f;
					viewWidth = 640;
					viewHeight = 480;
					viewRatio = (float) viewWidth / viewHeight;
					break;
				case CODE_320_240:
					getActivity().videoRatio = 4f / 3f;
					viewWidth = 320;
					viewHeight = 240;
					viewRatio = (float) viewWidth / viewHeight;
					break;
				case CODE_640_360:
					getActivity().videoRatio = 16f / 9f;
					viewWidth = 640;
					viewHeight = 360;
					viewRatio = (float) viewWidth / viewHeight;
					break;
				case CODE_320_180:
					getActivity().videoRatio = 16f / 9f;
					viewWidth = 320;
					viewHeight = 180;
					viewRatio = (float) viewWidth / viewHeight;
					break;
				// An unknown code keeps the current values, so the view uses the previous ratio.
				default:
					break;
				}

				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = (int) (width / getActivity().videoRatio);
				if (height > display.getHeight()) {
					height = display.getHeight();
					width = (int) (height * getActivity().videoRatio);
				}

				vv = new VideoView(mContext, width, height);
				vv.setVVMetric(width, height);

				RelativeLayout rlVv = getActivity().getRLvv();
				try {
					rlVv.addView(vv, width, height);
				} catch (Exception e) {
					Log.d(TAG, "RelativeLayout rlVv Exception : " + e.getMessage());
					return;
				}

				getActivity().setVideoRatio();
				vv.start();
				isVVStarted = true;
				vv.startVideoStream();
				mAudio.start();
				ismAudioStarted = true;
			} else if (result.contains("isEnableTimeStamp")) {
				// OSD Setting
				String sOsdEnable = parseresult(result, "isEnableTimeStamp");
				int iOsdEnable = Integer.valueOf(sOsdEnable);
				Log.d(TAG, "UrlCmd Get OSD setting Enable : " + sOsdEnable);
				// Only 0 and 1 change osdSet; any other value leaves it as it was.
				switch (iOsdEnable) {
				case 0:
					osdSet = false;
					break;
				case 1:
					osdSet = true;
					break;
				default:
					break;
				}
			}
		}
	}

	private String getUrlCmd(String urlCmd) {
		// Takes the text between "?cmd=" and "&usr=": a URL with "?cmd=getDevInfo&usr=..." gives
		// "getDevInfo". Without "&usr=" the end is -1 and substring throws.
		int start = urlCmd.indexOf("?cmd=") + 5;
		int end = urlCmd.indexOf("&usr=");
		String cmd = urlCmd.substring(start, end);
		return cmd;
	}

	public static String convertStreamToString(InputStream is) throws Exception {
		// Lines are joined without separators, so the XML reply becomes one line; the stream is
		// closed when done.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	@Override
	public void startAudio() {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "Start Audio", Toast.LENGTH_SHORT).show();
			// The flag keeps the SDK audio stream from being started twice; stopAudio checks it
			// the same way.
			if (!isAudioSteamStarted) {
				FSApi.startAudioStream(camId);
			}
			isAudioSteamStarted = true;
		}
	}

	public boolean isAudioSteamStarted() {
		return isAudioSteamStarted;
	}

	public void setAudioSteamStarted(boolean isAudioSteamStarted) {
		this.isAudioSteamStarted = isAudioSteamStarted;
	}

	@Override
	public void stopAudio() {
		if (!hasConnected) {
			Toast.makeText(mContext, "Cam not connected", Toast.LENGTH_SHORT).show();
		} else {
			if (isAudioSteamStarted) {
				FSApi.stopAudioStream(camId);
			}
			isAudioSteamStarted = false;
		}
	}

	@Override
	public void removeAudio() {
		// Stops only the player started with the video view.
		if (ismAudioStarted) {
			mAudio.stop();
		}
		ismAudioStarted = false;
	}

	class Audio extends AbstractAudioStream {

		/**
		 * Plays SDK audio as 8 kHz mono 16-bit PCM through an AudioTrack in streaming mode.
		 */
		private AudioTrack mAudioTrack;
		private AVStreamData audioStreamData = new AVStreamData();
		private boolean hasPlayStart = false;
		private boolean isThreadRun = true;

		public void start() {
			// The track buffer is twice the platform minimum for this format.
			int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2, AudioTrack.MODE_STREAM);

			mAudioTrack.play();
			hasPlayStart = true;
			// The reading thread starts only after play, so written data is heard at once.
			new Thread(this).start();
		}

		public void stop() {
			// The track is released only if it was started, so stop without start does not touch a
			// null track.
			if (hasPlayStart) {
				hasPlayStart = false;
				mAudioTrack.stop();
				mAudioTrack.release();
			}
			isThreadRun = false;
		}

		@Override
		public void run() {
			// Pulls audio from channel 0 and writes it to the track; errors skip one round, and an
			// empty read waits 10 ms.
			while (isThreadRun) {
				try {
					FSApi.getAudioStreamData(audioStreamData, 0);
				} catch (Exception e) {
					continue;
				}
				if (audioStreamData.dataLen > 0) {
					try {
						mAudioTrack.write(audioStreamData.data, 0, audioStreamData.dataLen);
					} catch (Exception e) {
						continue;
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public boolean isHasConnected() {
		return hasConnected;
	}

	public void setHasConnected(boolean hasConnected) {
		this.hasConnected = hasConnected;
	}

	@Override
	public void disconnectFSApi() throws UnsupportedCamAction, UnavailableCamException {
		// Order matters: stop the SDK audio, stop local playback, then log out and wait 500 ms for
		// the logout to go through.
		if (fsapiLogged) {
			stopAudio();
			removeAudio();

			FSApi.usrLogOut(camId);
			Log.d(TAG, "disconnectFSApi : usrLogOut()");
			SystemClock.sleep(500);

			Log.d(TAG, "disconnectFSApi : Uninit()");
			fsapiLogged = false;
		}
		// Cleared even when no login was made, so the poller stops in every case.
		IsRun = false;
		isInLiveViewPage = false;
	}

	public Audio getmAudio() {
		return mAudio;
	}

	public void setmAudio(Audio mAudio) {
		this.mAudio = mAudio;
	}

	public boolean isFsapiLogged() {
		return fsapiLogged;
	}

	public void setFsapiLogged(boolean fsapiLogged) {
		this.fsapiLogged = fsapiLogged;
	}

	public class VideoView extends View implements Runnable {

		/**
		 * Holds H.264 decoder state; it is initialised and released on the view's own thread in
		 * run.
		 */
		DecH264 decoder = new DecH264();
		AVStreamData videoStreamData = new AVStreamData();

		int videoWidth = 640;
		int videoHeight = 480;
		int vvWidth = 0; // TODO Detect that from ReturnView metrics
		int vvHeight = 0;// TODO Detect that from ReturnView metrics

		boolean isEnableVideoStream = false;
		boolean isThreadRun = true;
		boolean restartDecoder = false;
		/**
		 * Sized for a 1280x720 RGB_565 frame at 2 bytes per pixel; the decoder writes pixels into
		 * this array.
		 */
		byte[] mPixel = new byte[1280 * 720 * 2];
		int[] gotPicture = new int[4];
		/**
		 * Wraps mPixel without copying, so decoded pixels are read straight into VideoBit in
		 * onDraw.
		 */
		ByteBuffer buffer = ByteBuffer.wrap(mPixel);
		/**
		 * Must have the decoded frame's size; run recreates it when the size reported by the
		 * decoder changes.
		 */
		Bitmap VideoBit = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
		Bitmap bmpMJ = null;
		/**
		 * Set by run from each packet and read by onDraw to choose between the H.264 pixels and
		 * the MJPEG bitmap.
		 */
		int videoFormat = 0;// 0 : H264, 1 : MJPEG

		public VideoView(Context context, int width, int height) {
			super(context);
			setFocusable(true);
			for (int i = 0; i < mPixel.length; i++) {
				mPixel[i] = 0;
			}
			vvWidth = width;
			vvHeight = height;
		}

		public void setVVMetric(int width, int height) {
			vvWidth = width;
			vvHeight = height;
		}

		public void start() {
			isThreadRun = true;
			try {
				new Thread(this).start();
			} catch (Exception e) {
			}
		}

		public void stop() {

			isThreadRun = false;
		}

		public void startVideoStream() {
			isEnableVideoStream = true;
			// Enables reading in run, starts SDK stream 0 and hides the loading overlay.
			FSApi.startVideoStream(0);
			getActivity().loading_hide();

		}

		public void stopVideoStream() {
			isEnableVideoStream = false;
			FSApi.stopVideoStream(0);
			// The decoder is reset when the stream is enabled again, on the next pass of the read
			// loop in run.
			restartDecoder = true;
		}

		public void clearScreen() {
			// Zeroes the pixels under the view's lock, then redraws, which shows a black frame.
			synchronized (this) {
				for (int i = 0; i < mPixel.length; i++) {
					mPixel[i] = 0;
				}
			}
			postInvalidate();
		}

		protected Bitmap getScaleBmp(Bitmap src, float sx, float sy) {
			Matrix matrix = new Matrix();
			matrix.postScale(sx, sy);
			Bitmap resizeBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return resizeBmp;
		}

		protected Bitmap getHorizenBmp(Bitmap src) {
			Matrix matrix = new Matrix();
			// Uniform scale that fits the frame to the view height; getVerticalBmp fits the width
			// the same way.
			matrix.postScale(vvHeight * 1.0f / videoHeight, vvHeight * 1.0f / videoHeight);
			Bitmap resizeBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return resizeBmp;
		}

		protected Bitmap getVerticalBmp(Bitmap src) {
			Matrix matrix = new Matrix();
			matrix.postScale(vvWidth * 1.0f / videoWidth, vvWidth * 1.0f / videoWidth);
			Bitmap resizeBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return resizeBmp;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// H.264 frames are copied from the pixel buffer each draw. In landscape the frame is
			// width-fitted and centred vertically when that leaves spare height, otherwise
			// height-fitted and centred horizontally. In portrait it is always width-fitted.
			if (videoFormat == 0) {
				buffer.rewind();

				VideoBit.copyPixelsFromBuffer(buffer);
				if (vvWidth > vvHeight) {
					// View 1440x1080 and frame 1280x720: scale 1.125 gives a height of 810 < 1080,
					// so the width fit is drawn at y = (1080 - 810) / 2 = 135.
					if (vvHeight > videoHeight * (vvWidth * 1.0f / videoWidth)) {
						canvas.drawBitmap(getVerticalBmp(VideoBit), 0, (vvHeight - vvWidth * 1.0f / videoWidth
								* videoHeight)
								/ 2.0f, null);
					} else {
						canvas.drawBitmap(getHorizenBmp(VideoBit), (vvWidth - vvHeight * 1.0f / videoHeight
								* videoWidth)
								/ 2.0f, 0, null);
					}
				} else {
					canvas.drawBitmap(getVerticalBmp(VideoBit), 0, (vvHeight - vvWidth * 1.0f / videoWidth * videoHeight)
							/ 2.0f, null);
				}
			} else {
				// MJPEG draws the last decoded bitmap; in landscape the fit is chosen by comparing
				// the view height with the frame height.
				if (bmpMJ != null) {
					if (vvWidth > vvHeight) {
						if (vvHeight > videoHeight) {
							canvas.drawBitmap(getVerticalBmp(bmpMJ), 0, (vvHeight - vvWidth * 1.0f / videoWidth
									* videoHeight)
									/ 2.0f, null);
						} else {
							canvas.drawBitmap(getHorizenBmp(bmpMJ), (vvWidth - vvHeight * 1.0f / videoHeight
									* videoWidth)
									/ 2.0f, 0, null);
						}
					} else {
						canvas.drawBitmap(getVerticalBmp(bmpMJ), 0, (vvHeight - vvWidth * 1.0f / videoWidth
								* videoHeight)
								/ 2.0f, null);
					}
				}
			}
		}

		@Override
		public void run() {
			// Runs on this thread, so the decoder is used by this thread only.
			decoder.InitDecoder();
			while (isThreadRun) {
				if (isEnableVideoStream) {
					try {
						// FSApi provides AVStreamData videoStreamData (infos and data FOR DISPLAY)
						FSApi.getVideoStreamData(videoStreamData, 0);
					} catch (Exception e) {
						continue;
					}
					if (videoStreamData.dataLen > 0) {
						// H.264 data fills mPixel and gotPicture; the code reads gotPicture[0] > 0
						// as a finished picture and [2] and [3] as its width and height.
						if (videoStreamData.videoFormat == 0) {
							videoFormat = 0;// H264
							decoder.DecoderNal(videoStreamData.data, videoStreamData.dataLen, gotPicture, mPixel);
						} else if (videoStreamData.videoFormat == 1) {
							videoFormat = 1;// MJPEG
							gotPicture[0] = 0;
							// The frame size comes from each decoded JPEG, and gotPicture[0] is
							// cleared so the H.264 resize below is skipped.
							bmpMJ = BitmapFactory.decodeByteArray(videoStreamData.data, 0, videoStreamData.dataLen);
							if (bmpMJ != null) {
								videoWidth = bmpMJ.getWidth();
								videoHeight = bmpMJ.getHeight();
							}
							postInvalidate();
						} else {
							gotPicture[0] = 0;
						}
						if (gotPicture[0] > 0) {
							// A size change replaces VideoBit so copyPixelsFromBuffer gets a
							// bitmap of the same size.
							if (gotPicture[2] != videoWidth || gotPicture[3] != videoHeight) {
								VideoBit.recycle();
								videoWidth = gotPicture[2];
								videoHeight = gotPicture[3];
								VideoBit = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
							}
							postInvalidate();
						}
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Checked only while streaming, so a stop followed by a start resets the
					// decoder before further frames are decoded.
					if (restartDecoder) {
						decoder.UninitDecoder();
						decoder.InitDecoder();
						restartDecoder = false;
					}

				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
			// Released when stop ends the loop.
			decoder.UninitDecoder();
		}
	}

	int getIndex(String str, String substring) {
		// Splits on whitespace and returns the 1-based position of an exact match, or 0 when
		// absent: ("a b c", "b") gives 2.
		return Arrays.asList(str.split("\\s+")).indexOf(substring) + 1;
	}

	@Override
	public Float getViewRation() {
		// Width over height from the last resolution reply, or 1.0 if none was handled.
		return viewRatio;
	}

	@Override
	public int getViewWidth() {
		return viewWidth;
	}

	@Override
	public int getViewHeight() {
		return viewHeight;
	}

}
