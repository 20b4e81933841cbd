/*
 * Simple XML fills these fields from one cinema element. Each field is read from the child element
 * with the field's name or with the name given in its annotation, and optional fields stay null
 * when their element is absent.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class SkCinema {

	/**
	 * id and type are required: the database code reads both without a null check.
	 */
	@Element
	private String id;

	@Element(required=false)
	private String uid;

	@Element(required=false)
	private String name;

	@Element
	private String type;

	@Element(required=false)
	private String address;

	@Element(name = "gps_lat", required=false)
	private String gpsLat;

	@Element(name = "gps_lon", required=false)
	private String gpsLon;

	@Element(name = "super_cool_printer", required=false)
	private String superCoolPrinter;

	@Element(name = "nearest_cinemas", required=false)
	private SkNearestCinemas nearestCinemas;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public String getGpsLat() {
		return gpsLat;
	}

	public String getGpsLon() {
		return gpsLon;
	}

	public String getSuperCoolPrinter() {
		return superCoolPrinter;
	}

	/**
	 * Call this before getNearestCinemas, which reads nearestCinemas without a null check and so
	 * needs the element to be present.
	 */
	public boolean hasNearestCinemas() {
		return nearestCinemas != null && nearestCinemas.hasCinemas();
	}

	public List<SkNearestCinema> getNearestCinemas() {
		return nearestCinemas.getCinemas();
	}

}
