package com.jallevan.app.utils.geohash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 15 (J33): the geohash sent with a location report, on published reference points. */
public class GeoHashTest {
	@Test
	public void knownPoints() {
		GeoHash g = new GeoHash();
		g.setLocation(57.64911, 10.40744);
		assertEquals("u4pruydqq", g.getGeoHashBase32For9());
		assertEquals("u4pruydqqvj", g.getGeoHashBase32().substring(0, 11));
		g.setLocation(42.6, -5.6);
		assertEquals("ezs42", g.getGeoHashBase32().substring(0, 5));
		g.setLocation(-25.382708, -49.265506);
		assertEquals("6gkzwgjz", g.getGeoHashBase32For9().substring(0, 8));
	}
}
