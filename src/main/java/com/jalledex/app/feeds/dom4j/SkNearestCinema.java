/*
 * One entry of a cinema's nearest_cinemas list as Simple XML reads it; a missing type element
 * fails the read, while the other fields stay null when absent.
 */
package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkNearestCinema {

	@Element(required=false)
	private String id;

	@Element(required=false)
	private String name;

	@Element(required=false)
	private String distance;

	/**
	 * Required: the database code reads it without a null check.
	 */
	@Element
	private String type;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDistance() {
		return distance;
	}

	public String getType() {
		return type;
	}

}
