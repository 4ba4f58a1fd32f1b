/*
 * Forwards camera SDK status callbacks to static message handlers held by two camera manager
 * classes. The overload with a manager string posts to HedenCameraManager's handler and ignores
 * the string. The five-argument overload posts to FoscamHdCameraManager's handler. Each status
 * other than -1 is sent as arg1, and statuses 0 and 4 also post a second message with 1000 or
 * 1001. Each handler must be assigned before callbacks arrive.
 */
package com.ixsavo.util;

import android.os.Message;
import android.util.Log;

import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.application.HedenCameraManager;
import com.jallevan.sdk.StatusListener;

public class MyStatusListener implements StatusListener {

	public static final String TAG = "MY_CAMS";

	public void OnStatusCbk(String camManager, int statusID, int reserve1, int reserve2,
			int reserve3, int reserve4) {
		Log.d(TAG,"callback, statusID:" + statusID);
		// A status of -1 is only logged; status 0 yields two messages in order, 0 and then 1000.
		if(statusID != -1)
		{
			Message msg = HedenCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = statusID;
			HedenCameraManager.mStatusMsgHandler.sendMessage(msg);
		}
		
		if(statusID == 0)
		{
			Message msg = HedenCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = 1000;
			HedenCameraManager.mStatusMsgHandler.sendMessage(msg);
		}
		else if(statusID == 4)
		{
			Message msg = HedenCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = 1001;
			HedenCameraManager.mStatusMsgHandler.sendMessage(msg);
		}

	}

	@Override
	public void OnStatusCbk(int statusID, int reserve1, int reserve2,
			int reserve3, int reserve4) {
		Log.d(TAG,"callback, statusID:" + statusID);
		if(statusID != -1)
		{
			Message msg = FoscamHdCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = statusID;
			FoscamHdCameraManager.mStatusMsgHandler.sendMessage(msg);
		}
		
		// Posted after the raw status, so the handler receives 4 before 1001.
		if(statusID == 0)
		{
			Message msg = FoscamHdCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = 1000;
			FoscamHdCameraManager.mStatusMsgHandler.sendMessage(msg);
		}
		else if(statusID == 4)
		{
			Message msg = FoscamHdCameraManager.mStatusMsgHandler.obtainMessage();
			msg.arg1 = 1001;
			FoscamHdCameraManager.mStatusMsgHandler.sendMessage(msg);
		}
		
	}

}
