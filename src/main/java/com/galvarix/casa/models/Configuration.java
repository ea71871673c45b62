/*
 * Holds the thermostat provisioning settings on top of the access point data it inherits: network
 * addressing, token, server, timezone, units and fan mode. The constructor fills in defaults and a
 * creation timestamp. toString turns the whole object into a text block of numbered tags, one per
 * line. writeToParcel writes the parent's data, then ten strings, then four ints. CREATOR reads
 * them back in that same order, so the two must change together.
 */
package com.galvarix.casa.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvarix.casa.Keys;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Configuration extends AccessPoint implements Parcelable {
	/**
	 * Final and taken from Keys with no setter, so every toString carries this same port in tags
	 * 05 and 07.
	 */
	private final String port = Keys.CONFIGRATION_CASA_SERVER_PORT;
    private int regulatoryDomain = Keys.REGULATORY_DOMAIN_FCC;
	private String staticIPAddress = "";
    private String mask = "";
    private String gateway = "";
    private String primaryDNS = "";
	private String secondaryDNS = "";
    private String name;
    private String token;
    private String timestamp;
    /**
     * Celsius and DHCP both start on; dhcp has no setter here and only changes when read back from
     * a Parcel.
     */
    private boolean celsius = true;
    private boolean dhcp = true;
    private boolean fanMode;
    private String server;
    private String timezone;

	public Configuration() {
        super();
        primaryDNS = Keys.PRIMARY_DNS;
        secondaryDNS = Keys.SECONDARY_DNS;
        server = "thermostat-server.example";

        // Minute precision with no seconds or offset, in the device's default zone, taken once at
        // construction; CREATOR later overwrites it with the parcelled value.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        final Calendar c = Calendar.getInstance();
        df.setTimeZone(c.getTimeZone());
        timestamp = df.format(c.getTime());

		// Repeats the field initializers, so a new instance always starts in Celsius with fan mode
		// off.
		celsius = true;
		fanMode = false;
	}

	public boolean isFanMode() {
		return fanMode;
	}

	public void setFanMode(boolean fanMode) {
		this.fanMode = fanMode;
	}

	public boolean isCelsius() {
		return celsius;
	}

	public void setCelsius(boolean celsius) {
		this.celsius = celsius;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The index of each string here must match values[0] to values[9] in createFromParcel, or
		// fields come back swapped.
		dest.writeStringArray(new String[] { this.name, token, timestamp, server, timezone,
				staticIPAddress, mask, gateway, primaryDNS, secondaryDNS });
		// Booleans travel as 1 or 0; createFromParcel treats only exactly 1 as true.
		dest.writeIntArray(new int[] { regulatoryDomain, celsius ? 1 : 0, dhcp ? 1 : 0, fanMode ? 1 : 0 });
	}

	@Override
	public String toString() {
        // Each value sits between numbered tags and ends with CRLF. Tags 04 and 06 both repeat the
        // server, and 05 and 07 both repeat the port. Tag 09 is DHCP as 1 or 0, 17 is 1 when fan
        // mode is on, and 18 is 0 for Celsius. Null fields such as an unset name appear as the
        // text "null". The block ends with an empty 99 tag.
        return "<01>" + this.getSSID() + "</01>" + "\r\n" +
                "<02>" + getSecurity() + "</02>" + "\r\n" +
                "<03>" + getPassword() + "</03>" + "\r\n" +
                "<04>" + getServer() + "</04>" + "\r\n" +
                "<05>" + getPort() + "</05>" + "\r\n" +
                "<06>" + getServer() + "</06>" + "\r\n" +
                "<07>" + getPort() + "</07>" + "\r\n" +
                "<08>" + getToken() + "</08>" + "\r\n" +
                "<09>" + (getDHCP() ? 1 : 0) + "</09>" + "\r\n" +
                "<10>" + getStaticIPAddress() + "</10>" + "\r\n" +
                "<11>" + getMask() + "</11>" + "\r\n" +
                "<12>" + getGateway() + "</12>" + "\r\n" +
                "<13>" + getPrimaryDNS() + "</13>" + "\r\n" +
                "<14>" + getSecondaryDNS() + "</14>" + "\r\n" +
                "<15>" + this.timestamp + "</15>" + "\r\n" +
                "<16>" + getRegulatoryDomain() + "</16>" + "\r\n" +
                "<17>" + isFanModeByte() + "</17>" + "\r\n" +
                "<18>" + isCelsiusByte() + "</18>" + "\r\n" +
                "<19>" + getName() + "</19>" + "\r\n" +
                "<20>" + getTimezone() + "</20>" + "\r\n" +
                "<21>" + Keys.NTP_SERVER_0 + "</21>" + "\r\n" +
                "<22>" + Keys.NTP_SERVER_1 + "</22>" + "\r\n" +
                "<99></99>" + "\r\n";
	}


	public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public boolean getDHCP() {
        return dhcp;
    }

    public String getStaticIPAddress() {
        return staticIPAddress;
    }

    public void setStaticIPAddress(String ipAddress) {
        this.staticIPAddress = ipAddress;
    }

    public String getMask() {
        return mask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPrimaryDNS() {
        return primaryDNS;
    }

    public void setPrimaryDNS(String primaryDNS) {
        this.primaryDNS = primaryDNS;
    }

    public String getSecondaryDNS() {
        return secondaryDNS;
    }

    public int getRegulatoryDomain() {
        return regulatoryDomain;
    }

    public void setRegulatoryDomain(int regulatoryDomain) {
        this.regulatoryDomain = regulatoryDomain;
    }

    public int isFanModeByte() {
        return fanMode ? 1 : 0;
    }

    /**
     * Inverted compared with isFanModeByte: Celsius gives 0 and Fahrenheit gives 1.
     */
    public int isCelsiusByte() {
        return celsius ? 0 : 1;
    }

    public String getName() {
        return name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecondaryDNS(String secondaryDNS) {
        this.secondaryDNS = secondaryDNS;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Configuration createFromParcel(Parcel source) {
			// Starting from a new instance applies the constructor defaults first; every field
			// below then overwrites them, except port, which stays constant.
			Configuration c = new Configuration();
			// Consumes the parent's portion first, matching super.writeToParcel; only id, SSID,
			// BSSID, security and password are copied across.
			AccessPoint ap = AccessPoint.CREATOR.createFromParcel(source);
			c.setId(ap.getId());
			c.setSSID(ap.getSSID());
			c.setBSSID(ap.getBSSID());
			c.setSecurity(ap.getSecurity());
			c.setPassword(ap.getPassword());
			String[] values = source.createStringArray();
			c.name = values[0];
			c.token = values[1];
			c.timestamp = values[2];
			c.server = values[3];
			c.timezone = values[4];
			c.staticIPAddress = values[5];
			c.mask = values[6];
			c.gateway = values[7];
			c.primaryDNS = values[8];
			c.secondaryDNS = values[9];
			int[] numbers = source.createIntArray();
			c.regulatoryDomain = numbers[0];
			// Any stored value other than 1, for example 2, becomes false.
			c.celsius = numbers[1] == 1;
			c.dhcp = numbers[2] == 1;
			c.fanMode = numbers[3] == 1;
			return c;
		}

		@Override
		public Configuration[] newArray(int size) {
			return new Configuration[size];
		}
	};
}
