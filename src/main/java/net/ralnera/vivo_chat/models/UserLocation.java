/*
 * Serializable holder for a latitude and longitude pair stored as long values, with no accessors.
 */
package net.ralnera.vivo_chat.models;

import java.io.Serializable;

public class UserLocation implements Serializable {

	private long latitude;
	private long longitude;

	public UserLocation(long latitude, long longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
