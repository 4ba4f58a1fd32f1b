/*
 * Carries a pending action, made of a camera name, a Bundle of extras, a mode string, a request
 * code and an origin date-time string, so it can cross a Parcel. writeToParcel and the Parcel
 * constructor form a pair and must keep the same field order. CREATOR rebuilds instances through
 * that constructor.
 */
package com.dorsavex.MyCams.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

//================================================================
// 
// Pending action data, readable from and writable to a Parcel
//
//================================================================
public class pendintent {
	
    private String usedCamName;
    private Bundle pending;
    private String mode;
    private int requestCode;
    private String originDateTime;
    
	public pendintent(String usedCamName, Bundle pending, String mode, int requestCode, String originDateTime) {
		super();
		this.usedCamName = usedCamName;
		this.pending = pending;
		this.mode = mode;
		this.requestCode = requestCode;
		this.originDateTime = originDateTime;
		
	}

	public pendintent() {
		super();
		
	}

	/**
	 * Returns 0 to declare no special contents such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in a fixed order: string, bundle, string, int, string. The Parcel
	 * constructor reads them back in exactly this order. Changing one method without the other
	 * would shift every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(usedCamName);
		dest.writeBundle(pending);
		dest.writeString(mode);
		dest.writeInt(requestCode);
		dest.writeString(originDateTime);
		
		
	}

	/**
	 * createFromParcel delegates to the Parcel constructor; newArray returns an array of nulls of
	 * the requested size.
	 */
	public static final Parcelable.Creator<pendintent> CREATOR = new Parcelable.Creator<pendintent>() {
	    @Override
	    public pendintent createFromParcel(Parcel source) {
	    	
	        return new pendintent(source);
	    }

	    @Override
	    public pendintent[] newArray(int size) {
	        return new pendintent[size];
	    }
	};
	
	/**
	 * Reads fields in the same order writeToParcel wrote them.
	 */
	public pendintent(Parcel in) {
	      usedCamName = in.readString();
	      pending = in.readBundle();
	      mode = in.readString();
	      requestCode = in.readInt();
	      originDateTime = in.readString();
	      
	}

}
