/*
 * Builds one friend from a JSON row and carries it between components as a Parcelable. The id and
 * name are read once and never change.
 */
package com.draroren.corelibrary.socialmedia.facebook.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the FQL friends query (uid, name).
 */
public class FbObject implements Parcelable {

	private final String mId;
	private final String mName;

	public FbObject(JSONObject json) throws JSONException {
		// getString throws JSONException when a key is missing, so a row without uid or name
		// yields no object.
		mId = json.getString("uid");
		mName = json.getString("name");
	}

	private FbObject(Parcel in) {
		// Must read in the same order that writeToParcel writes: id first, then name.
		mId = in.readString();
		mName = in.readString();
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return mId + ": " + mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
	}

	public static final Parcelable.Creator<FbObject> CREATOR = new Parcelable.Creator<FbObject>() {

		@Override
		public FbObject createFromParcel(Parcel in) {
			return new FbObject(in);
		}

		@Override
		public FbObject[] newArray(int size) {
			return new FbObject[size];
		}
	};
}
