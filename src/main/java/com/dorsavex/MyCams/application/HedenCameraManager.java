/*
 * Drives one network camera over two channels: HTTP CGI requests built from the camera's address,
 * port and credentials, and the FSApi native library for login, status codes and audio. The main
 * constructor probes the camera synchronously, fires the detection and mode queries, installs a
 * status handler, starts a polling thread and logs in to FSApi. Each camera command runs as its
 * own AsyncTask, whose onPostExecute pushes the result to the main activity. Moves and alarm
 * changes share an action-ongoing flag, so only one of them runs at a time. The static IsRun flag
 * gates the status poll, and disconnectFSApi and stopAllAsyncTasks tear the state down.
 */
package com.dorsavex.MyCams.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorsavex.MyCams.MainActivity;
import com.dorsavex.MyCams.MjpegView.MjpegInputStream;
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
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HedenCameraManager extends CameraManager {

	protected int current_step = 10;

	/**
	 * Latest task of each kind, kept so stopAllAsyncTasks can cancel it. Starting a new task
	 * overwrites the handle, so an earlier task of the same kind that is still running can no
	 * longer be reached from here.
	 */
	private AsyncTask<String, String, String> taskMoveCam = null;
	private AsyncTask<String, Void, String> taskCamdetection = null;
	private AsyncTask<String, Void, String> taskCamModeStatus = null;
	private AsyncTask<String, Void, Bitmap> taskSnapSHot = null;
	private AsyncTask<String, Void, MjpegInputStream> taskMjpegCamreader = null;

	/**
	 * True once usrLogIn has been called. disconnectFSApi calls usrLogOut only while this is set,
	 * then clears it.
	 */
	private boolean fsapiLogged = false;
	/**
	 * Set by the status handler on any login failure code; while it is set, the constructor's
	 * login step is skipped.
	 */
	private boolean avoidLoopConnection = false;
	/**
	 * FSApi channel id used for login, for the audio stream and for logout.
	 */
	private int camId = 0;
	private Audio mAudio = new Audio();
	/**
	 * Tracks the FSApi audio stream, while ismAudioStarted tracks local playback, so stopAudio and
	 * removeAudio can run independently and repeating either one does nothing extra.
	 */
	private boolean isAudioSteamStarted = false;
	private boolean ismAudioStarted = false;

	private SoundPool sp;
	private String detectionStatus = "UNKNOWN";
	private String irStatus = "UNKNOWN";
	/**
	 * Fixed view geometry reported by the getters at the end. The activity's own videoRatio is set
	 * separately, to 640/480, in the constructor.
	 */
	private Float viewRation = 1.0f;
	private int viewWidth = 640;
	private int viewHeight = 480;

	private MoveCam moveCam = new MoveCam();
	/**
	 * Current MJPEG reader. getMpegCamReader cancels it before replacing it, so one manager has at
	 * most one live stream reader.
	 */
	private MpegCamReader mpegCamReader = null;
	/**
	 * Instances returned by getCamDetectionStatus and getCamModeStatus; the queries themselves run
	 * on freshly created task instances.
	 */
	private CamDetectionStatus camDetectionStatus = new CamDetectionStatus();
	private CamModeStatus camModeStatus = new CamModeStatus();
	private Audio audio;

	/**
	 * Set on status code 1000 and cleared on failure codes; it also selects the message shown for
	 * code 51.
	 */
	private boolean hasConnected;

	static final String STATUS_ON = "ON";
	static final String STATUS_OFF = "OFF";
	static final String STATUS_UNKNOWN = "UNKNOWN";

	/**
	 * Pan and tilt command codes for decoder_control.cgi; the CODE_CAM_ constants below hold the
	 * same values.
	 */
	static final int CAM_UP = 0;
	static final int CAM_DOWN = 2;
	static final int CAM_LEFT = 4;
	static final int CAM_RIGHT = 6;

	static final int CODE_CAM_UP = 0;
	static final int CODE_CAM_DOWN = 2;
	static final int CODE_CAM_LEFT = 4;
	static final int CODE_CAM_RIGHT = 6;
	/**
	 * Preset command codes indexed by preset number 0 to 3, so setPresetPosition(2) sends command
	 * 35.
	 */
	static final int[] CODE_PRESET_POSTION = { 31, 33, 35, 37 };
	/**
	 * Infrared cut commands, sent through decoder_control.cgi with a step of 1.
	 */
	static final int CODE_IRCUT_ON = 95;
	static final int CODE_IRCUT_OFF = 94;

	/**
	 * Initial step value held by each MoveCam task.
	 */
	static final int DEFAULT_STEP = 5;

	/**
	 * Volatile so the status polling thread sees changes made on other threads. Being static, it
	 * is shared by every instance, so clearing it in one manager also ends a polling loop started
	 * by another.
	 */
	protected static volatile boolean IsRun = false;
	protected Context context;

	/**
	 * Public and static, so each construction through the MainActivity constructor replaces the
	 * handler that other code sees.
	 */
	public static Handler mStatusMsgHandler;

	private boolean isInLiveViewPage;
	private View vv;

	/**
	 * The two shorter constructors only delegate to the base class. They set no capabilities and
	 * create no status handler, polling thread or FSApi login.
	 */
	public HedenCameraManager() {
		super();
	}

	public HedenCameraManager(Cam camera) throws InvalidCamException {
		super(camera);
	}

	/**
	 * Order matters here. Capabilities are declared first, then reachability is checked
	 * synchronously. Only a reachable camera goes on to get status queries, command setup, the
	 * handler, the polling thread and the login.
	 */
	public HedenCameraManager(Cam cam, MainActivity ma) throws InvalidCamException {
		super(cam, ma);
		context = ma;
		// Shows the loading overlay; MpegCamReader hides it again once the stream opens or fails.
		if (ma.rlLoading.getVisibility() != View.VISIBLE)
			ma.rlLoading.setVisibility(View.VISIBLE);


		super.setCdeDetection(true);
		super.setCdeDirections(true);
		super.setCdeInfraRed(true);
		super.setCdeMode(true);
		super.setCdePresetPositions(true);
		super.setCdeSnapshot(true);
		super.setAudio(true);

		// Cleared so a new manager attempts the FSApi login below unless a failure code arrives
		// first.
		this.avoidLoopConnection = false;

		try {
			// checkCamDefined blocks on an HTTP request. A false result returns at once, so none
			// of the later setup runs and IsRun keeps its previous value.
			if (!checkCamDefined()) {
				getActivity().setCamAccessible(false);
				return;
			}
			// Both status queries are asynchronous; their results reach the activity later,
			// through onPostExecute.
			getActivity().setCamAccessible(true);
			// At first get the camera status
			getCamDetectionStatus();
			getCamModeStatus();

		} catch (UnsupportedCamAction e) {
			Log.d("MY_CAMS", "New HedenCameraManager UnsupportedCamAction -> " + e);
			e.printStackTrace();
		} catch (UnavailableCamException e) {
			Log.d("MY_CAMS", "New HedenCameraManager UnavailableCamException -> " + e);
			e.printStackTrace();

		}
		// Runs even if a status query threw, because those exceptions are caught just above.
		InitCommands();

		// 640/480 gives about 1.333.
		getActivity().videoRatio = (float) (640.0/480.0);

		IsRun = true;
		isInLiveViewPage = true;

		// Created on the constructor's thread and handles messages there, so its toasts and
		// activity calls run on that thread. It maps msg.arg1 to UI state: codes 1 to 5 and 1001
		// mark the connection failed, stop the poll loop and block a new login, while 1000 marks
		// it connected.
		mStatusMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Status change message
				String promoteString = "";
				switch (msg.arg1) {
				case 0:
					promoteString = "";
					break;
				// Each failure code from 1 to 5 turns the audio button off and shows the same
				// message.
				case 1:
					// do not exist
					promoteString = "Audio not accessible !";
					hasConnected = false;
					IsRun = false;
					avoidLoopConnection = true;
			    	getActivity().setBtnAudio(false);
					break;
				case 2:
					// incorrect password
					promoteString = "Audio not accessible !";
					hasConnected = false;
					IsRun = false;
			    	avoidLoopConnection = true;
			    	getActivity().setBtnAudio(false);
					break;
				case 3:
					// password error
					promoteString = "Audio not accessible !";
					hasConnected = false;
					IsRun = false;
			    	avoidLoopConnection = true;
			    	getActivity().setBtnAudio(false);
					break;
				case 4:
					// no response
					promoteString = "Audio not accessible !";
					hasConnected = false;
					IsRun = false;
			    	avoidLoopConnection = true;
			    	getActivity().setBtnAudio(false);
					break;
				case 5:
					// network error
					promoteString = "Audio not accessible !";
					hasConnected = false;
					IsRun = false;
					avoidLoopConnection = true;
					getActivity().setBtnAudio(false);
					break;
				case 32:
					// Start recording request sent
					promoteString = "";
					break;
				case 33:
					// 开始录像
					promoteString = "";
					break;
				case 51:
					// Closed
					if (hasConnected == true) {
						promoteString = "Close talk success";
					} else {
						promoteString = "";
					}
					break;
				// The only code that enables the audio button.
				case 1000:
					// 登录成功
					promoteString = "";
					hasConnected = true;
			    	getActivity().setBtnAudio(true);
					break;
				// Unlike codes 1 to 5, this code leaves the audio button as it is.
				case 1001:
					// 没有连接服务器
					promoteString = "";
					hasConnected = false;
					IsRun = false;
			    	avoidLoopConnection = true;
					break;
				// Codes not listed are only logged, with no toast.
				default:
					promoteString = "";
					Log.d("MY_CAMS", "Status : " + msg.arg1);
					break;
				}
				// Both checks test the same condition: an empty message means no log line and no
				// toast.
				if (!promoteString.isEmpty()) {
					Log.d("MY_CAMS", promoteString);
				}			
				if (!"".equals(promoteString)) {
					Toast.makeText(HedenCameraManager.this.context, promoteString, Toast.LENGTH_SHORT).show();
				}
			}
		};

		// One listener is shared by every pass of the poll loop.
		final MyStatusListener statusListener = new MyStatusListener();
		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls FSApi status slots 0 to 3 for as long as IsRun stays true. A negative id
				// means no pending status for that slot, and the loop waits 50 ms before moving
				// on, so a full pass with nothing pending sleeps about 200 ms.
				while (IsRun) {
					for (int id = 0; id < 4; id++) {
						final int StatusID = FSApi.getStatusId(id);
						if (StatusID < 0) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// Passes each pending status id to the listener along with its slot
						// number; the remaining numeric arguments are zero.
						statusListener.OnStatusCbk("Foscam", StatusID, id, 0, 0, 0);
						Log.d("MY_CAMS", " StatusID for cam " + id + " : " + StatusID);
					}
				}
			}
		})).start();

    	// Logs in only when no connection has been reported and no failure code has blocked it.
    	// The camera port is passed for both port arguments, and camId is the same id later used
    	// for audio and logout.
    	if (this.hasConnected == false  && this.avoidLoopConnection == false) {
    		
    		FSApi.usrLogIn(0, this.getCamera().getIp(), this.getCamera().getLogin(), this.getCamera().getPassword(),
    				1, this.getCamera().getPort(), this.getCamera().getPort(), "", this.camId);
    		// Marks the session so disconnectFSApi knows it has to log out.
    		this.fsapiLogged = true;
    		Log.d("MY_CAMS", "New HedenCameraManager  : usrLogIn");
    	}

	}



	/**
	 * The four move methods share one pattern. The URL is built first, then the action-ongoing
	 * flag acts as a one-at-a-time gate, which MoveCam.onPostExecute clears. A second move started
	 * while one is running only shows a toast.
	 */
	@Override
	public void camDown(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		// With a step of 10 this gives decoder_control.cgi?command=2&onestep=1&degree=10, followed
		// by the credentials.
		String url = getDecoderApiUrl(CAM_DOWN, currentStep);
		if (!isCamActionOnGoing()) {
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getString(R.string.move_ongoing) + " step " + currentStep, Toast.LENGTH_SHORT).show();
			// Kept in taskMoveCam so stopAllAsyncTasks can cancel it.
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same gate as camDown, using command 4.
	 */
	@Override
	public void camLeft(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		String url = getDecoderApiUrl(CAM_LEFT, currentStep);
		if (!isCamActionOnGoing()) {
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getString(R.string.move_ongoing) + " step " + currentStep, Toast.LENGTH_SHORT).show();
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same gate as camDown, using command 6.
	 */
	@Override
	public void camRight(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		String url = getDecoderApiUrl(CAM_RIGHT, currentStep);
		if (!isCamActionOnGoing()) {
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getString(R.string.move_ongoing) + " step " + currentStep, Toast.LENGTH_SHORT).show();
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same gate as camDown, using command 0.
	 */
	@Override
	public void camUp(int currentStep) throws UnsupportedCamAction, UnavailableCamException {
		String url = getDecoderApiUrl(CAM_UP, currentStep);
		if (!isCamActionOnGoing()) {
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getString(R.string.move_ongoing) + " step " + currentStep, Toast.LENGTH_SHORT).show();
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the whole alarm configuration in one request. Only motion_armed differs from
	 * detectionOn (0 here, 1 there); sensitivity is 5 and every schedule slot is 0 in both.
	 */
	@Override
	public void detectionOff() throws UnsupportedCamAction, UnavailableCamException {		
		if (!isCamActionOnGoing()) { 
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(), "Set Detection OFF", Toast.LENGTH_SHORT).show();
			final String url = getHttpHeader() + "://" + this.getCamera().getIp() + ":"
					+ this.getCamera().getPort()
					+ "/set_alarm.cgi?&motion_armed=0&input_armed=0"
					+ "&motion_sensitivity=5&motion_compensation=1&iolinkage=0&mail=1&upload_interval=0&schedule_enable=0"
					+ "&schedule_sun_0=0&schedule_sun_1=0&schedule_sun_2=0&schedule_mon_0=0&schedule_mon_1=0&schedule_mon_2=0"
					+ "&schedule_tue_0=0&schedule_tue_1=0&schedule_tue_2=0&schedule_wed_0=0&schedule_wed_1=0&schedule_wed_2=0"
					+ "&schedule_thu_0=0&schedule_thu_1=0&schedule_thu_2=0&schedule_fri_0=0&schedule_fri_1=0&schedule_fri_2=0"
					+ "&schedule_sat_0=0&schedule_sat_1=0&schedule_sat_2=0"
					+ "&user=" + this.getCamera().getLogin()
					+ "&pwd=" + this.getCamera().getPassword();
			// Runs through MoveCam, which only checks for an ok. reply. The local detection state
			// is not changed here; only getCamDetectionStatus updates it.
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}			
	}

	@Override
	public void detectionOn() throws UnsupportedCamAction, UnavailableCamException {
		if (!isCamActionOnGoing()) { 
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(), "Set Detection ON", Toast.LENGTH_SHORT).show();
			final String url = getHttpHeader() + "://" + this.getCamera().getIp() + ":"
					+ this.getCamera().getPort()
					+ "/set_alarm.cgi?&motion_armed=1&input_armed=0"
					+ "&motion_sensitivity=5&motion_compensation=1&iolinkage=0&mail=1&upload_interval=0&schedule_enable=0"
					+ "&schedule_sun_0=0&schedule_sun_1=0&schedule_sun_2=0&schedule_mon_0=0&schedule_mon_1=0&schedule_mon_2=0"
					+ "&schedule_tue_0=0&schedule_tue_1=0&schedule_tue_2=0&schedule_wed_0=0&schedule_wed_1=0&schedule_wed_2=0"
					+ "&schedule_thu_0=0&schedule_thu_1=0&schedule_thu_2=0&schedule_fri_0=0&schedule_fri_1=0&schedule_fri_2=0"
					+ "&schedule_sat_0=0&schedule_sat_1=0&schedule_sat_2=0"
					+ "&user=" + this.getCamera().getLogin()
					+ "&pwd=" + this.getCamera().getPassword();
			taskMoveCam = new MoveCam().execute(url);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.toast_action_ongoing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the ongoing gate, but the task is not stored in taskMoveCam, so stopAllAsyncTasks
	 * cannot cancel it.
	 */
	@Override
	public void reboot() throws UnsupportedCamAction, UnavailableCamException {
		if (!isCamActionOnGoing()) { 
			setCamActionOnGoing(true);
			Toast.makeText(getActivity().getApplicationContext(), "Reboot ", Toast.LENGTH_SHORT).show();
			final String url = getHttpHeader() + "://" + this.getCamera().getIp() + ":"
					+ this.getCamera().getPort() + "/reboot.cgi?" + "&user=" + this.getCamera().getLogin() + "&pwd="
					+ this.getCamera().getPassword();
			new MoveCam().execute(url);
			// Shows the rebooting message right away, before the request completes.
			getActivity().setNodata(0,getActivity().getString(R.string.toast_rebooting));
		} else {
			getActivity().setNodata(0,getActivity().getString(R.string.toast_action_ongoing));
		}
	}

	/**
	 * Builds a camera_control.cgi URL with the credentials in the query. inMode passes param 3
	 * with value 1, and outMode passes param 3 with value 2.
	 */
	private String getControlApiUrl(int parameter, int value) {
		return getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort()
				+ "/camera_control.cgi?param=" + parameter + "&value=" + value + "&user=" + this.getCamera().getLogin()
				+ "&pwd=" + this.getCamera().getPassword();
	}

	/**
	 * Builds a decoder_control.cgi URL with onestep=1 and the step as degree; every move, preset
	 * and infrared command goes through it.
	 */
	private String getDecoderApiUrl(int command, int step) {
		return getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort()
				+ "/decoder_control.cgi?command=" + command + "&onestep=1&degree="+step+"&user=" + this.getCamera().getLogin()
				+ "&pwd=" + this.getCamera().getPassword();
	}

	/**
	 * Cancels any previous reader, then starts a new one on videostream.cgi. The new reader is
	 * registered with the activity and stored in taskMjpegCamreader for stopAllAsyncTasks.
	 */
	@Override
	public MpegCamReader getMpegCamReader() {
		// Cleared so an error left over from an earlier request is not read as belonging to this
		// one.
		httpErrorMessage = null;
		if (mpegCamReader != null) {
			mpegCamReader.cancel(true);
		}
		mpegCamReader = (MpegCamReader) new MpegCamReader()
				.execute(getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort()
						+ "/videostream.cgi?user=" + this.getCamera().getLogin() + "&pwd=" + this.getCamera().getPassword());
		getActivity().setListMpegCamReader(mpegCamReader);
		
		this.taskMjpegCamreader = mpegCamReader;
		
		return mpegCamReader;

	}
	
	/**
	 * Same as the method above, except the caller supplies everything after the scheme, such as
	 * host:port/path?query.
	 */
	@Override
	public MpegCamReader getMpegCamReader(String url) {
		httpErrorMessage = null;
		if (mpegCamReader != null) {
			mpegCamReader.cancel(true);
		}
		mpegCamReader = (MpegCamReader) new MpegCamReader()
				.execute(getHttpHeader() + "://" + url);
		getActivity().setListMpegCamReader(mpegCamReader);
		
		this.taskMjpegCamreader = mpegCamReader;
		
		return mpegCamReader;

	}	


	/**
	 * Opens an MJPEG HTTP stream in the background and hands it to the activity's view, or falls
	 * back to automatic snapshots when no stream comes back.
	 */
	public class MpegCamReader extends AbstractMpegCamReader {

		/**
		 * Cleared by onCancelled and by every failure, so a reader cancelled before doInBackground
		 * starts makes no request.
		 */
		private volatile boolean running = true;
		private volatile MjpegInputStream res = null;


		@Override
		protected MjpegInputStream doInBackground(String... url) {
			res = null;
			httpErrorMessage = null;
			if (running) {
				final HttpParams httpParameters = new BasicHttpParams();
				// Connection and read timeouts in milliseconds; every HTTP task in this class uses
				// the same 30 s and 35 s pair.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 35000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse reqs = null;
				Log.d("MY_CAMS", "1. MpegCamReader Sending http request");
				try {
					// URI.create throws IllegalArgumentException for a malformed URL; the generic
					// catch below turns that into an error message and a null result.
					reqs = httpclient.execute(new HttpGet(URI.create(url[0])));
					Log.d("MY_CAMS",
							"2. MpegCamReader finished, status = " + reqs.getStatusLine().getStatusCode());
					// A status other than 200 hides the loading overlay, clears the no-data text
					// and returns null, which onPostExecute then handles.
					if (reqs.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						httpErrorMessage = reqs.getStatusLine().getReasonPhrase();
						getActivity().loading_hide();
						getActivity().setNodata(0,"");
						return res;
					}
					// Wraps the open response body without reading it; the view reads frames from
					// it later.
					res = new MjpegInputStream(reqs.getEntity().getContent());
				} catch (SocketTimeoutException e) {
					Log.d("MY_CAMS", "Cam MpegCamReader Request SocketTimeoutException : " + e);
					// Timeouts leave httpErrorMessage null, but onPostExecute replaces it with "No
					// data returned" anyway.
					running = false;
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					Log.d("MY_CAMS", "Cam MpegCamReader Request ConnectTimeoutException : " + e);
					running = false;
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.d("MY_CAMS", "MpegCamReader Request failed-ClientProtocolException " + e.getMessage());
					httpErrorMessage = e.getMessage();
					running = false;
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("MY_CAMS", "MpegCamReader Request failed-IOException " + e.getMessage());
					httpErrorMessage = e.getMessage();
					running = false;
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("MY_CAMS", "MpegCamReader Request failed-Exception " + e.getMessage());
					httpErrorMessage = e.getMessage();
					running = false;
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(MjpegInputStream result) {
			Log.d("MY_CAMS", "MpegCamReader onPostExecute");
			// A stream is attached to the activity's view in display mode 4 with the FPS counter
			// on, and is also stored through setMis.
			if (result != null) {
				getActivity().getMv().setSource(result);
				getActivity().getMv().setDisplayMode(4);
				getActivity().getMv().showFps(true);

				getActivity().setMis(result);

				getActivity().loading_hide();
			} else {
				getActivity().loading_hide();
				// The no-data text is set twice; the second message, which includes the refresh
				// interval, is the one left showing.
				httpErrorMessage = "No data returned";
				getActivity().setNodata(0,httpErrorMessage);

				// The refresh rate is in milliseconds and the division is integer, so 5000 gives
				// "5 secondes." and 1500 gives 1.
				int refresh = getActivity().getUsed_snap_refresh_rate() / 1000;
				String toastMessage = getActivity().getApplicationContext().getResources().getString(R.string.no_data)
						+ " " + refresh + " secondes.";
				getActivity().setNodata(0,toastMessage);
				// Switches to periodic snapshots when streaming fails.
				getActivity().runAutoSnapshot(true);
			}

		}

		/**
		 * The flag only stops a reader that has not yet started its request; a request already in
		 * progress is not stopped by it.
		 */
		@Override
		protected void onCancelled() {
			running = false;
		}
	}

	/**
	 * Starts a get_params.cgi query and returns the instance held in the field, not the task just
	 * started. The new task's result reaches the activity and the manager through onPostExecute.
	 */
	@Override
	public CamDetectionStatus getCamDetectionStatus() {

		taskCamdetection = new CamDetectionStatus().execute(
				getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort() 
				+ "/get_params.cgi?user=" + this.getCamera().getLogin() 
				+ "&pwd=" + this.getCamera().getPassword());
		return camDetectionStatus;
	}

	/**
	 * Reads the motion-alarm state from the get_params.cgi output and maps it to ON, OFF or
	 * UNKNOWN.
	 */
	class CamDetectionStatus extends AbstractCamDetectionStatus {

		private String camDetectionStatus = "UNKNOWN";

		public void setCamDetectionStatus(String camDetectionStatus) {
			this.camDetectionStatus = camDetectionStatus;
		}

		public String getCamDetectionStatus() {
			return camDetectionStatus;
		}

		@Override
		protected String doInBackground(String... uri) {

			final HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpResponse reqs = null;

			// Stays UNKNOWN when the request fails, the status is not 200, or the body has no
			// alarm_motion_armed line.
			String result = "UNKNOWN";
			httpErrorMessage = null;
			try {
				reqs = httpclient.execute(new HttpGet(uri[0]));
				 
				if (reqs == null) {
					result = "UNKNOWN";
				} else {
					
					if (reqs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						BufferedReader in = null;
						in = new BufferedReader(new InputStreamReader(reqs.getEntity().getContent()));
						StringBuffer sb = new StringBuffer("");
						String l = "";
						String nl = System.getProperty("line.separator");

						// Stops at the first line that starts with the marker. "var
						// alarm_motion_armed=1;" gives ON, and any other ending, such as "=0;",
						// gives OFF.
						while ((l = in.readLine()) != null) {
							if (!l.startsWith("var alarm_motion_armed=")) {
								sb.append(l + nl);
							} else {
								if (l.endsWith("=1;")) {
									result = "ON";
								} else {
									result = "OFF";
								}
								break;
							}
							
						}
						Log.d("MY_CAMS", "Cam detection result : " + result);

						in.close();
					}
					else {		
						httpErrorMessage = reqs.getStatusLine().getReasonPhrase();
					}
				}

			} catch (SocketTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result SocketTimeoutException : " + e);
				// Timeouts come back as message strings, which onPostExecute maps back to UNKNOWN.
				result = "Data reception Timeout";
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result ConnectTimeoutException : " + e);
				result = "Connection Timeout";
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("MY_CAMS", "Cam detection result Exception : " + e);
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both timeout messages store UNKNOWN in this task and in the activity, but leave the
			// manager's detection status untouched. Any other result, UNKNOWN included, is stored
			// in all three places. Activity calls are skipped when no activity is attached.
			if (result.equalsIgnoreCase("Connection Timeout")) {
				setCamDetectionStatus("UNKNOWN");
				if (getActivity() != null)
					getActivity().setDetection_tag("UNKNOWN");
			} else {
				if (result.equalsIgnoreCase("Data reception Timeout")) {
					setCamDetectionStatus("UNKNOWN");
					if (getActivity() != null)
						getActivity().setDetection_tag("UNKNOWN");
				} else {
					setCamDetectionStatus(result);
					setDetectionStatus(result);
					if (getActivity() != null)
						getActivity().setDetection_tag(result);
				}
			}
		}
	}

	// Mode infos

	@Override
	public CamModeStatus getCamModeStatus() throws UnsupportedCamAction, UnavailableCamException {

		// Starts a get_camera_params.cgi query. Like getCamDetectionStatus, it returns the field
		// instance rather than the task just started.
		taskCamModeStatus = new CamModeStatus().execute(getHttpHeader() + "://" + this.getCamera().getIp() + ":"
				+ this.getCamera().getPort() + "/get_camera_params.cgi?user=" + this.getCamera().getLogin() + "&pwd="
				+ this.getCamera().getPassword());
		return camModeStatus;
	}

	/**
	 * Reads the camera's mode value and maps it to MODE_IN, MODE_OUT or MODE_UNKNOWN.
	 */
	class CamModeStatus extends AbstractCamModeStatus {

		private String camModeStatus = "MODE_UNKNOWN";

		public void setCamModeStatus(String camModeStatus) {
			this.camModeStatus = camModeStatus;
		}

		public String getCamModeStatus() {
			return camModeStatus;
		}

		@Override
		protected String doInBackground(String... uri) {

			final HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse reqs = null;

			// MODE_UNKNOWN also covers timeouts and other exceptions; only a status other than 200
			// gives null.
			String result = "MODE_UNKNOWN";
			httpErrorMessage = null;
			try {
				reqs = httpclient.execute(new HttpGet(uri[0]));
				if (reqs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader in = null;
					in = new BufferedReader(new InputStreamReader(reqs.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String l = "";
					String nl = System.getProperty("line.separator");

					while ((l = in.readLine()) != null) {
						if (!l.startsWith("var mode=")) {
							sb.append(l + nl);
						} else {
							// "var mode=0;" and "=1;" both map to MODE_IN, and "=2;" maps to
							// MODE_OUT. Any other value leaves MODE_UNKNOWN, and the loop stops at
							// the first mode line either way.
							if (l.endsWith("=0;")) {
								result = "MODE_IN";
							} else if (l.endsWith("=1;")) {
								result = "MODE_IN";
							} else if (l.endsWith("=2;")) {
								result = "MODE_OUT";
							}
							break;
						}
						
					}
					Log.d("MY_CAMS", "Cam mode result : " + result);

					in.close();
				} else {
					httpErrorMessage = reqs.getStatusLine().getReasonPhrase();
					// null signals an HTTP error, so onPostExecute shows the no-data toast.
					return null;
				}

			} catch (SocketTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result SocketTimeoutException : " + e);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result ConnectTimeoutException : " + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("MY_CAMS", "Cam mode result Exception : " + e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// http error
			if (result == null) {
				// A null result (a status other than 200) stores MODE_UNKNOWN and warns the user.
				// Timeouts arrive as MODE_UNKNOWN and are stored without a toast.
				setCamModeStatus("MODE_UNKNOWN");
				Toast.makeText(getActivity().getApplicationContext(),
						getActivity().getString(R.string.toast_data_nothing), Toast.LENGTH_SHORT).show();
			} else {
				setCamModeStatus(result);
			}

		}

	}

	/**
	 * Fetches get_log.cgi synchronously on the calling thread. It returns parsed entries, a single
	 * error entry on a status other than 200, null when the first line is empty, or whatever was
	 * collected before an exception.
	 */
	@Override
	public List<CamLog> getLogs() {
		List<CamLog> logs = new ArrayList<>();
		int res;
		BufferedReader in = null;
		try {
			Log.d("MY_CAMS", "Getting logs.");
			// allow network calls on the calling thread
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			URI url = new URI(getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort() + "/get_log.cgi?"
					+ "user=" + this.getCamera().getLogin() + "&pwd=" + this.getCamera().getPassword());
			HttpGet get = new HttpGet();
			get.setURI(url);

			final HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclientLogs = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpclientLogs.execute(get);

			res = response.getStatusLine().getStatusCode();
			if (res != HttpStatus.SC_OK) {
				httpErrorMessage = response.getStatusLine().getReasonPhrase();
				// The error entry puts the reason phrase in the ip field and "HTTP error" in the
				// login field for display.
				CamLog camLog = new CamLog();
				camLog.setTimeLog(" ");
				camLog.setDateLog("No Logs! ");
				camLog.setIp(httpErrorMessage);
				camLog.setLogin("HTTP error");
				camLog.setAccessType("Error");
				logs.add(camLog);
			} else {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				// Only the first line of the body is read. The entries inside it are separated by
				// the two characters backslash and n, not by real line breaks.
				String line = in.readLine();
				in.close();
				if (line.length() == 0) {
					logs = null;
				} else {

					// The Java literal gives the regex \\n, which matches a literal backslash
					// followed by n.
					String regexp = "\\\\n";
					String[] allLogs = line.split(regexp);
					// Lower bound of the loop below; with 150 pieces it is 50.
					int logsDeep = 0;
					if (allLogs.length > 100) {
						logsDeep = allLogs.length - 100;
					}
					// take the last 100 lines only.
					for (int i = allLogs.length - 2; i >= logsDeep; i--) {
						// The loop starts at length minus 2, so the final piece is skipped, and
						// walks down to logsDeep. With 150 pieces it reads indexes 148 down to 50,
						// which is 99 entries; with 5 pieces it reads 3 down to 0. The list
						// therefore comes out in reverse of the body's order.
						CamLog camLog = new CamLog();
						// Splits on runs of spaces. The first two tokens are joined with no
						// separator as the date, the third is the time and the fourth the access
						// type.
						String[] oneLog = allLogs[i].split(" +");
						camLog.setDateLog(oneLog[0] + oneLog[1]);
						camLog.setTimeLog(oneLog[2]);
						// A motion entry has its ip blanked; for any other entry the fifth token
						// is used as the ip. An entry with too few tokens throws, and the catch
						// below ends parsing, keeping the entries gathered so far.
						if (oneLog[3].equalsIgnoreCase("motion")) {
							camLog.setAccessType("detection");
							camLog.setIp(" ");
						} else {
							camLog.setAccessType(oneLog[3]);
							camLog.setIp(oneLog[4]);
						}
						logs.add(camLog);
					}
				}
			}

		} catch (Exception e) {
			Log.d("MY_CAMS", "Getting logs result Exception : " + e.getMessage());
		}

		// A failure before the status check returns an empty list.
		return logs;
	}

	@Override
	public void inMode() throws UnsupportedCamAction, UnavailableCamException {
		// Not gated by the ongoing flag, although MoveCam still clears that flag when it finishes.
		String url = getControlApiUrl(3, 1);
		MoveCam moveCam = new MoveCam();
		taskMoveCam = moveCam;
		moveCam.execute(url);
	}

	@Override
	public void outMode() throws UnsupportedCamAction, UnavailableCamException {
		// Same as inMode but with value 2.
		String url = getControlApiUrl(3, 2);
		MoveCam moveCam = new MoveCam();
		taskMoveCam = moveCam;
		moveCam.execute(url);
	}

	/**
	 * The preset must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException before a
	 * request is sent. Not gated by the ongoing flag.
	 */
	@Override
	public void setPresetPosition(int preset) throws UnsupportedCamAction, UnavailableCamException {
		// decoder_control.cgi command for the preset, one step
		String url = getDecoderApiUrl(CODE_PRESET_POSTION[preset], 1);
		taskMoveCam = new MoveCam().execute(url);
	}

	@Override
	public void takeSnapshot() throws UnsupportedCamAction, UnavailableCamException {
		// Starts a snapshot.cgi download; the Snapshot task saves the image itself in
		// onPostExecute.
		taskSnapSHot = new Snapshot().execute(getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort()
				+ "/snapshot.cgi?" + "&user=" + this.getCamera().getLogin() + "&pwd=" + this.getCamera().getPassword());
		Log.d("MY_CAMS", "Snapsot request for cam " + this.getCamera().getName());
	}

	/**
	 * Downloads one JPEG frame. onPostExecute then writes a dated copy with a timestamp drawn on
	 * it for manual single-camera snapshots, and always overwrites the camera's last-snapshot
	 * file.
	 */
	class Snapshot extends AbstractSnapshot {
		private static final String TAG = "MY_CAMS";
		/**
		 * Fixed when the task object is created, so the file name and the overlay show the request
		 * time, not the save time.
		 */
		private String timestamp = (String) DateFormat.format("yyyyMMdd_kkmmss", new Date());

		@Override
		protected Bitmap doInBackground(String... uri) {

			Bitmap bitmap = null;
			final HttpParams httpParameters = new BasicHttpParams();
			final int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			final int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse reqs = null;

			httpErrorMessage = null;
			try {
				reqs = httpclient.execute(new HttpGet(uri[0]));
				if (reqs.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					httpErrorMessage = reqs.getStatusLine().getReasonPhrase();
					return null;
				}
				HttpEntity entity = reqs.getEntity();
				// Buffers the whole body in memory before decoding, so the decoder reads a
				// complete copy.
				BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
				InputStream input = b_entity.getContent();
				// decodeStream returns null for data it cannot decode, and onPostExecute reports
				// that as no data.
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (SocketTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result SocketTimeoutException : " + e);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result ConnectTimeoutException : " + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.d("MY_CAMS", "Exception : " + e);
			}
			Log.d("MY_CAMS", "Snapshot ongoing ");
			return bitmap;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(Bitmap result) {
			// A null bitmap and a zero-byte bitmap both just show the no-data toast; nothing is
			// written.
			if (result == null) {
				Log.d("MY_CAMS", "Snapshot result null!");
				if (getActivity() != null)
					Toast.makeText(getActivity().getApplicationContext(),
							getActivity().getString(R.string.toast_data_nothing), Toast.LENGTH_SHORT).show();
			} else {
				if (result.getByteCount() == 0) {
					Log.d("MY_CAMS", "Snapshot result empty!");
					if (getActivity() != null)
						Toast.makeText(getActivity().getApplicationContext(),
								getActivity().getString(R.string.toast_data_nothing), Toast.LENGTH_SHORT).show();
				} else {
					FileOutputStream out = null;
					String path = Environment.getExternalStorageDirectory().toString();
					new File(path + "/MyCams").mkdir();
					new File(path + "/MyCams/Snapshots/" + getCamera().getName()).mkdirs();

					// Dated copy only for single-cam snapshots that are not automatic

					if (!multicams && (getActivity() == null || !getActivity().isUsed_autosnapshot())) {
						// The dated copy is made only outside multi-camera view, and only when
						// automatic snapshots are off or no activity is attached. It is named
						// camera name, underscore, timestamp, .jpg, inside the camera's folder.
						File filename = new File(
								path + "/MyCams/Snapshots/" + getCamera().getName() + "/" + getCamera().getName() + "_" + timestamp + ".jpg");
						Log.d("MY_CAMS", "Creating new snapshot with date");
						try {
							out = new FileOutputStream(filename);
						} catch (FileNotFoundException e) {
							Log.d("MY_CAMS", "File not found exception : " + e.getMessage());
							e.printStackTrace();
						}

						try {
							// Draws on a mutable ARGB_8888 copy, so the original stays unmarked
							// for the last-snapshot file below.
							Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
							Canvas canvas = new Canvas(mutableBitmap);
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setColor(Color.GRAY);
							paint.setTextSize(15);
							Paint.FontMetrics fm = new Paint.FontMetrics();
							paint.getFontMetrics(fm);
							float text_x = 20;
							float text_y = 20;
							int margin = 5;
							// Gray box behind the timestamp with a 5 px margin. For a text width
							// of 100 it spans x from 15 to 125, with its bottom at 25 and its top
							// 5 px above the font's top line. The text is then drawn in white at
							// (20, 20) with size 15.
							canvas.drawRect(text_y - margin, text_y + fm.top - margin,
									text_y + paint.measureText(timestamp) + margin, text_x + margin, paint);
							paint.setColor(Color.WHITE);
							canvas.drawText(timestamp, text_x, text_y, paint);
							// JPEG quality 90, the same as the last-snapshot copy.
							mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

							out.flush();
							out.close();

							// The saved toast appears only for a manual snapshot of the camera the
							// activity is currently showing.
							if (getActivity() != null && !getActivity().isUsed_autosnapshot())
								if (TextUtils.equals(getActivity().used_cam_name, getCamera().getName()))
									Toast.makeText(getActivity().getApplicationContext(),
											getActivity().getString(R.string.toast_snap_saved), Toast.LENGTH_SHORT).show();

						} catch (IOException e) {
							Log.d("MY_CAMS", "Snapshot IO exception : " + e.getMessage());
							e.printStackTrace();
						} catch (Exception e) {
							Log.d("MY_CAMS", "Snapshot exception : " + e.getMessage());
							// result cannot be null at this point. The toast and early return
							// happen only when the exception has no message, and that return skips
							// the last-snapshot update.
							if (result == null || e.getMessage() == null) {
								Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.snapshot_not_available),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
					// Runs for every non-empty snapshot, including multi-camera and automatic
					// ones, and overwrites Snapshot_<name>_last.jpg.
					Log.d("MY_CAMS", "Updating last snapshot");
					new File(path + "/MyCams/Snapshots").mkdir();
					File filename = new File(
							path + "/MyCams/Snapshots/Snapshot_" + getCamera().getName() + "_last.jpg");

					out = null;
					try {
						out = new FileOutputStream(filename);
					} catch (FileNotFoundException e) {
						Log.d("MY_CAMS", "File not found exception : " + e.getMessage());
						e.printStackTrace();
					}
					try {
						result.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();

					} catch (IOException e) {
						Log.d("MY_CAMS", "Snapshot IO exception : " + e.getMessage());
						e.printStackTrace();
					} catch (Exception e) {
						Log.d("MY_CAMS", "Snapshot exception : " + e.getMessage());
						if (result == null || e.getMessage() == null) {
							Toast.makeText(context, getActivity().getString(R.string.snapshot_not_available),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void irCutOn() throws UnsupportedCamAction, UnavailableCamException {
		// Both infrared commands use step 1 and are not gated by the ongoing flag.
		String url = getDecoderApiUrl(CODE_IRCUT_ON, 1);
		taskMoveCam = new MoveCam().execute(url);
	}

	@Override
	public void irCutOff() throws UnsupportedCamAction, UnavailableCamException {
		String url = getDecoderApiUrl(CODE_IRCUT_OFF, 1);
		taskMoveCam = new MoveCam().execute(url);

	}

	/**
	 * Shared worker for every one-shot command. It sends one GET, reports OK when a line starts
	 * with "ok.", and clears the ongoing flag when it completes.
	 */
	class MoveCam extends AbstractMoveCam {

		private String moveCamResult = null; // final result : OK or not

		private int currentStep = DEFAULT_STEP;

		@Override
		protected String doInBackground(String... uri) {
			final HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 35000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response;
			// Returned unchanged on a status other than 200, on a timeout, or when no line starts
			// with ok.
			String responseString = "???";

			httpErrorMessage = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					BufferedReader in = null;
					in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String l = "";
					String nl = System.getProperty("line.separator");

					while ((l = in.readLine()) != null) {
						// Only the start of each line is checked, so "ok." followed by anything
						// counts, and reading stops there.
						if (l.startsWith("ok.")) {
							responseString = "OK";
							break;
						} else {
							sb.append(l + nl);
						}
					}
					Log.d("MY_CAMS", "Move result : " + responseString);

					in.close();
				} else {
					httpErrorMessage = response.getStatusLine().getReasonPhrase();
				}

			} catch (SocketTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result SocketTimeoutException : " + e);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				Log.d("MY_CAMS", "Cam detection result ConnectTimeoutException : " + e);
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.d("MY_CAMS", "ClientProtocolException : " + e.getMessage());
			} catch (IOException e) {
				Log.d("MY_CAMS", "IOException : " + e.getMessage());
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Log.d("MY_CAMS", "Move cam http error : " + httpErrorMessage);
				Toast.makeText(getActivity().getApplicationContext(),
						getActivity().getString(R.string.toast_data_nothing), Toast.LENGTH_SHORT).show();
			} else {
				Log.d("MY_CAMS", "Move PosteExecute : " + result);
				this.moveCamResult = result;
				setMoveCamResult(result);
			}
			// Clearing the flag here is what lets the next gated command start. A cancelled task
			// runs onCancelled instead of onPostExecute, so a cancelled move leaves the flag set.
			setCamActionOnGoing(false);
		}

		public String getMoveCamResult() {
			return moveCamResult;
		}

		public void setMoveCamResult(String moveCamResult) {
			this.moveCamResult = moveCamResult;
		}

		public int getCurrentStep() {
			return this.currentStep;
		}

		public void setCurrentStep(int currentStep) {
			this.currentStep = currentStep;
		}

	}

	@Override
	public void logout() throws UnsupportedCamAction, UnavailableCamException {
		// nothing to do for this camera type
	}

	/**
	 * The first call starts local playback and the FSApi stream for camId. Repeated calls only
	 * show the toast, and the stream flag stays set.
	 */
	@Override
	public void startAudio() throws UnsupportedCamAction, UnavailableCamException {
		Toast.makeText(getActivity().getApplicationContext(), "Start Audio", Toast.LENGTH_SHORT).show();
		if (!isAudioSteamStarted) {	
			mAudio.start();
			ismAudioStarted = true;
			FSApi.startAudioStream(this.camId);
		}
		isAudioSteamStarted = true;
 	}

	@Override
	public void stopAudio() throws UnsupportedCamAction, UnavailableCamException {
		// Stops only the FSApi stream; playback keeps running until removeAudio is called.
		if (isAudioSteamStarted) {
			FSApi.stopAudioStream(this.camId);
		}
		isAudioSteamStarted = false;
	}

	@Override
	public void removeAudio() {
		// Stops the playback thread and releases the AudioTrack only if start has run.
		if (ismAudioStarted) {
			mAudio.stop();
		}
		ismAudioStarted = false;
	}

	/**
	 * Plays PCM received from FSApi through an AudioTrack on a separate thread that runs this same
	 * object. start creates and starts both, and stop ends them.
	 */
	class Audio extends AbstractAudioStream {

		private AudioTrack mAudioTrack = null;
		private AVStreamData audioStreamData = new AVStreamData();
		private boolean hasPlayStart = false;
		private boolean isThreadRun = true;

		/**
		 * 8000 Hz mono 16-bit PCM stream, with a buffer twice the platform minimum size.
		 */
		public void start() {
			// Initialise an AudioTrack object
			int mininumBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mininumBufferSize * 2, AudioTrack.MODE_STREAM);
			// Start playing
			mAudioTrack.play();
			hasPlayStart = true;
			// Reset so the loop runs again when start is called after stop.
			isThreadRun = true;

			// Start audio acquisition thread
			(new Thread(this)).start();
		}

		public void stop() {
			// stop sound
			if (hasPlayStart) {
				// isThreadRun is cleared only after the track is released; any exception from a
				// write to the released track is swallowed in run.
				hasPlayStart = false;
				mAudioTrack.stop();
				mAudioTrack.release();
			}
			isThreadRun = false;
		}

		@Override
		public void run() {
			// Keep acquiring sound and then in the playback device
			while (isThreadRun) {
				try {
					// Fills the reused AVStreamData for channel 0; an exception simply retries at
					// once.
					FSApi.getAudioStreamData(audioStreamData, 0);
				} catch (Exception e) {
					continue;
				}
				// Writes dataLen bytes from the start of the buffer. With no data it waits 10 ms
				// before polling again.
				if (audioStreamData.dataLen > 0) {
					try {
						mAudioTrack.write(audioStreamData.data, 0, audioStreamData.dataLen);
					} catch (Exception e) {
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

	/**
	 * Steps run in this order: stop the FSApi stream, stop playback, end the status poll loop,
	 * then log out once. A nonzero usrLogOut result is only logged, and fsapiLogged is cleared
	 * either way.
	 */
	@Override
	public void disconnectFSApi() throws UnsupportedCamAction, UnavailableCamException {
		stopAudio();
		removeAudio();

		Log.d("MY_CAMS", "disconnectFSApi : stopAudio() + removeAudio() done");

		// IsRun is static, so this also ends the poll loop of any other instance.
		IsRun = false;
		isInLiveViewPage = false;

		if (fsapiLogged == true) {
			try {
				if (FSApi.usrLogOut(camId) != 0) {
					Log.d("MY_CAMS", "FSApi.usrLogOut on cam " + camId + "Error!");
				}
			} catch (Exception e) {
				Log.d("MY_CAMS", "disconnectFSApi Exception : " + e);
			}
			Log.d("MY_CAMS", "disconnectFSApi : usrLogOut()");

			fsapiLogged = false;
		}

	}

	/**
	 * Cancels, with interruption, the last task stored in each handle. Tasks never stored, such as
	 * reboot, or replaced in a handle by a newer task, keep running.
	 */
	@Override
	public void stopAllAsyncTasks() {
		if (this.taskMjpegCamreader != null)
			this.taskMjpegCamreader.cancel(true);
		if (this.taskMoveCam != null)
			this.taskMoveCam.cancel(true);
		if (this.taskCamdetection != null)
			this.taskCamdetection.cancel(true);
		if (this.taskCamModeStatus != null)
			this.taskCamModeStatus.cancel(true);
		if (this.taskSnapSHot != null)
			this.taskSnapSHot.cancel(true);
	}

	public boolean isFsapiLogged() {
		return fsapiLogged;
	}

	/**
	 * Lets outside code decide whether disconnectFSApi will call usrLogOut.
	 */
	public void setFsapiLogged(boolean fsapiLogged) {
		this.fsapiLogged = fsapiLogged;
	}

	/**
	 * Synchronous reachability probe against get_status.cgi, with a 10 s connect timeout and a 20
	 * s read timeout, run on the calling thread after relaxing StrictMode. Returns true on HTTP
	 * 200 or a read timeout. Returns false on any other status, a connect timeout, or any other
	 * exception, such as a bad URI, an unknown host or a refused connection.
	 */
	@Override
	public boolean checkCamDefined() throws UnsupportedCamAction, UnavailableCamException {
		boolean result = false;
		try {
			Log.d("MY_CAMS", "Checking if cam is a MJPEG Foscam/Heden.");
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			URI url = new URI(getHttpHeader() + "://" + this.getCamera().getIp() + ":" + this.getCamera().getPort()
					+ "/get_status.cgi?" + "user=" + this.getCamera().getLogin() + "&pwd="
					+ this.getCamera().getPassword());
			HttpGet get = new HttpGet();
			get.setURI(url);

			final HttpParams httpParameters = new BasicHttpParams();

			int cnxTimeout = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, cnxTimeout);
			int soTimeout = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);

			DefaultHttpClient httpclientAccess = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclientAccess.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return result;
			}
		} catch (SocketTimeoutException e) {
			// a read timeout still counts as a reachable camera
			Log.d("MY_CAMS", "Checking accessibility SocketTimeoutException : " + e);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			Log.d("MY_CAMS", "Checking accessibility ConnectTimeoutException : " + e);
			return result;
		} catch (Exception e) {
			Log.d("MY_CAMS", "Checking -> Exception : " + e.getMessage());
			return result;
		}


		// Reached on success and after a SocketTimeoutException.
		return true;
	}

	
	/**
	 * Returns 1.0, not the 640/480 ratio set on the activity.
	 */
	@Override
	public Float getViewRation() {
		return viewRation;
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
