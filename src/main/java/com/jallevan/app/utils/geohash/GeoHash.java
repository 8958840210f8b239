package com.jallevan.app.utils.geohash;

/**
 * The standard geohash of a location: latitude and longitude halved in turn, the bits
 * (longitude first) written five at a time in the geohash base32 alphabet.
 */
public class GeoHash {
	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

	private double lat;
	private double lng;

	public void setLocation(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	// Twelve characters, the full precision of a geohash.
	public String getGeoHashBase32() {
		return encode(12);
	}

	public String getGeoHashBase32For9() {
		return encode(9);
	}

	private String encode(int length) {
		double[] latRange = {-90, 90};
		double[] lngRange = {-180, 180};
		StringBuilder hash = new StringBuilder();
		boolean even = true;
		int bits = 0;
		int ch = 0;
		while (hash.length() < length) {
			double[] range = even ? lngRange : latRange;
			double mid = (range[0] + range[1]) / 2;
			ch <<= 1;
			if ((even ? lng : lat) >= mid) {
				ch |= 1;
				range[0] = mid;
			} else {
				range[1] = mid;
			}
			even = !even;
			if (++bits == 5) {
				hash.append(BASE32.charAt(ch));
				bits = 0;
				ch = 0;
			}
		}
		return hash.toString();
	}
}
