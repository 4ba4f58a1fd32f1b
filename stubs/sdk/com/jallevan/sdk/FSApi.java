/*
 * Keeps static per-cam state in two arrays indexed by camId, so ids run from 0 to MAX_CAMS - 1: a
 * Session, which usrLogIn sets once the web port accepts a TCP connection, and a queue of status
 * codes that getStatusId drains in order, giving -1 when the queue is empty. Each camera command
 * goes through cgi, which sends a CGIProxy.fcgi request with the session's user and password and
 * yields null when there is no session, when the answer is not 200 or when I/O fails, so commands
 * sent before login or after usrLogOut do nothing. Video and audio are polled: the getters fill
 * AVStreamData only while the stream's flag is set and enough time has passed since the last
 * chunk.
 */
package com.jallevan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the camera maker's SDK, whose native library is not available here. It keeps one
 * session per cam id and talks to the camera over its CGIProxy.fcgi commands: a login that reaches
 * the camera's port queues status 0, else 4; status requests queue 66 (motion detection) and 69
 * (presets); video frames are the camera's JPEG snapshots (videoFormat 1); audio is an 8 kHz
 * 16-bit tone, the camera having no sound to send.
 */
public class FSApi {

    private static final int MAX_CAMS = 4;
    private static final long FRAME_MS = 200;
    private static final int AUDIO_BYTES = 320; // 20 ms at 8 kHz, 16 bits

    private static final Session[] sessions = new Session[MAX_CAMS];
    @SuppressWarnings("unchecked")
    private static final ConcurrentLinkedQueue<Integer>[] statuses = new ConcurrentLinkedQueue[MAX_CAMS];

    static {
        for (int i = 0; i < MAX_CAMS; i++) {
            statuses[i] = new ConcurrentLinkedQueue<Integer>();
        }
    }

    private static class Session {
        String ip;
        int port;
        String user;
        String pwd;
        volatile boolean video;
        volatile boolean audio;
        long lastFrame;
        long lastAudio;
        long samples;
    }

    /** Nothing to load: the stand-in has no native library. */
    public static void Init() {
    }

    public static void Uninit() {
        for (int i = 0; i < MAX_CAMS; i++) {
            sessions[i] = null;
            statuses[i].clear();
        }
    }

    public static void usrLogIn(int type, String ip, String user, String pwd, int streamType,
            int mediaPort, int webPort, String uid, int camId) {
        Session s = new Session();
        s.ip = ip;
        s.port = webPort;
        s.user = user;
        s.pwd = pwd;
        boolean reached;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, webPort), 3000);
            reached = true;
        } catch (IOException e) {
            reached = false;
        }
        if (reached) {
            sessions[camId] = s;
            cgi(camId, "logIn", "&usrName=" + encode(user));
        }
        statuses[camId].add(reached ? 0 : 4);
    }

    public static int usrLogOut(int camId) {
        sessions[camId] = null;
        return 0;
    }

    public static int getStatusId(int camId) {
        Integer status = statuses[camId].poll();
        return status == null ? -1 : status;
    }

    public static void RequestMotionDetectConfig(int camId) {
        statuses[camId].add(66);
    }

    public static void RequestPresetPointList(int camId) {
        statuses[camId].add(69);
    }

    public static String GetMotionDetectConfig(int camId) {
        return text(cgi(camId, "getMotionDetectConfig", ""));
    }

    public static String GetPresetPointList(int camId) {
        return text(cgi(camId, "getPTZPresetPointList", ""));
    }

    public static void SetMotionDetectH264(String isEnable, String linkage, String snapInterval,
            String sensitivity, String triggerInterval, String[] schedule, String[] area, int camId) {
        StringBuilder params = new StringBuilder("&isEnable=" + isEnable + "&linkage=" + linkage
                + "&snapInterval=" + snapInterval + "&sensitivity=" + sensitivity
                + "&triggerInterval=" + triggerInterval);
        for (int i = 0; schedule != null && i < schedule.length; i++) {
            params.append("&schedule").append(i).append('=').append(schedule[i]);
        }
        for (int i = 0; area != null && i < area.length; i++) {
            params.append("&area").append(i).append('=').append(area[i]);
        }
        cgi(camId, "setMotionDetectConfig", params.toString());
    }

    public static void ptzMoveUp(int camId) {
        cgi(camId, "ptzMoveUp", "");
    }

    public static void ptzMoveDown(int camId) {
        cgi(camId, "ptzMoveDown", "");
    }

    public static void ptzMoveLeft(int camId) {
        cgi(camId, "ptzMoveLeft", "");
    }

    public static void ptzMoveRight(int camId) {
        cgi(camId, "ptzMoveRight", "");
    }

    public static void ptzStopRun(int camId) {
        cgi(camId, "ptzStopRun", "");
    }

    public static void GoPresetPoint(int preset, String name, int camId) {
        cgi(camId, "ptzGotoPresetPoint", "&name=" + encode(name));
    }

    /** Modes 0 auto and 1 manual set the infrared LED config; 2 opens and 3 closes the LED. */
    public static void SetIRMode(int mode, int camId) {
        if (mode == 2) {
            cgi(camId, "openInfraLed", "");
        } else if (mode == 3) {
            cgi(camId, "closeInfraLed", "");
        } else {
            cgi(camId, "setInfraLedConfig", "&mode=" + mode);
        }
    }

    public static void Reboot(int camId) {
        cgi(camId, "rebootSystem", "");
    }

    /** Saves one picture of the camera into the folder, named after the folder and the time. */
    public static void snapPic(String folder, int camId) {
        byte[] jpeg = cgi(camId, "snapPicture2", "");
        if (jpeg == null) {
            return;
        }
        File dir = new File(folder);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try (FileOutputStream out = new FileOutputStream(new File(dir, dir.getName() + "_" + stamp + ".jpg"))) {
            out.write(jpeg);
        } catch (IOException e) {
            // the picture is lost, as when the camera does not answer
        }
    }

    public static void startVideoStream(int camId) {
        Session s = sessions[camId];
        if (s != null) {
            s.video = true;
        }
    }

    public static void stopVideoStream(int camId) {
        Session s = sessions[camId];
        if (s != null) {
            s.video = false;
        }
    }

    /** Hands a new JPEG frame every FRAME_MS while the stream runs; dataLen 0 otherwise. */
    public static void getVideoStreamData(AVStreamData data, int camId) {
        data.dataLen = 0;
        Session s = sessions[camId];
        long now = System.currentTimeMillis();
        if (s == null || !s.video || now - s.lastFrame < FRAME_MS) {
            return;
        }
        s.lastFrame = now;
        byte[] jpeg = cgi(camId, "snapPicture2", "");
        if (jpeg != null) {
            data.data = jpeg;
            data.dataLen = jpeg.length;
            data.videoFormat = 1;
        }
    }

    public static void startAudioStream(int camId) {
        Session s = sessions[camId];
        if (s != null) {
            s.audio = true;
        }
    }

    public static void stopAudioStream(int camId) {
        Session s = sessions[camId];
        if (s != null) {
            s.audio = false;
        }
    }

    /** Hands 20 ms of a 440 Hz tone every 20 ms while the audio stream runs; dataLen 0 otherwise. */
    public static void getAudioStreamData(AVStreamData data, int camId) {
        data.dataLen = 0;
        Session s = sessions[camId];
        long now = System.currentTimeMillis();
        if (s == null || !s.audio || now - s.lastAudio < 20) {
            return;
        }
        s.lastAudio = now;
        byte[] pcm = new byte[AUDIO_BYTES];
        for (int i = 0; i < AUDIO_BYTES; i += 2) {
            short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * s.samples++ / 8000));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        data.data = pcm;
        data.dataLen = AUDIO_BYTES;
    }

    /** Sends one CGIProxy.fcgi command to the session's camera; null when it does not answer. */
    private static byte[] cgi(int camId, String cmd, String params) {
        Session s = sessions[camId];
        if (s == null) {
            return null;
        }
        try {
            URL url = new URL("http://" + s.ip + ":" + s.port + "/cgi-bin/CGIProxy.fcgi?cmd=" + cmd
                    + "&usr=" + encode(s.user) + "&pwd=" + encode(s.pwd) + params);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
                return body.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(byte[] body) {
        return body == null ? "" : new String(body);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
