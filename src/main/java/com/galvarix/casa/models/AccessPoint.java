/*
 * Holds one Wi-Fi access point's fields and carries them between Android components as a
 * Parcelable. writeToParcel writes the id first and then the seven strings as one array, and
 * CREATOR reads them back in that same order, so the two must change together. toString returns
 * the SSID, which is the text list rows show.
 */
package com.galvarix.casa.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Wi-Fi access point: a thermostat's own network, or a home network seen by the thermostat.
 */
public class AccessPoint implements Parcelable {
	/**
	 * Row id, left at 0 unless set; the saved-network tests pass it to getNetwork to look an entry
	 * up.
	 */
	private int id;
	private String SSID;
	private String BSSID;
	private String security;
	private String password;
	/**
	 * rssi, nw_type and channel have setters but no getters, so outside this class they are
	 * carried only through the parcel.
	 */
	private String rssi;
	private String nw_type;
	private String channel;

	public AccessPoint() {
	}

	/**
	 * Leaves id at 0 and rssi, nw_type and channel null.
	 */
	public AccessPoint(String SSID, String security, String BSSID, String password) {
		this.SSID = SSID;
		this.security = security;
		this.BSSID = BSSID;
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public String getBSSID() {
		return BSSID;
	}

	public void setBSSID(String BSSID) {
		this.BSSID = BSSID;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	public void setNw_type(String nw_type) {
		this.nw_type = nw_type;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * The list rows show the SSID.
	 */
	@Override
	public String toString() {
		// Returns null when no SSID was ever set.
		return SSID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		// The array's order is the parcel format: index 0 is SSID and index 6 is channel, so a new
		// field has to be appended both here and in createFromParcel.
		dest.writeStringArray(new String[] { SSID, BSSID, security, password, rssi, nw_type, channel });
	}

	public static final Parcelable.Creator<AccessPoint> CREATOR = new Parcelable.Creator<AccessPoint>() {

		@Override
		public AccessPoint createFromParcel(Parcel source) {
			AccessPoint ap = new AccessPoint();
			ap.id = source.readInt();
			// Read after the int, matching the write order; fewer than seven entries would make
			// the indexing below throw.
			String[] values = source.createStringArray();
			ap.SSID = values[0];
			ap.BSSID = values[1];
			ap.security = values[2];
			ap.password = values[3];
			ap.rssi = values[4];
			ap.nw_type = values[5];
			ap.channel = values[6];
			return ap;
		}

		@Override
		public AccessPoint[] newArray(int size) {
			return new AccessPoint[size];
		}
	};
}
