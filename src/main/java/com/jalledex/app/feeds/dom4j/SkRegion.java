/*
 * One region item with an optional id and name and a required cinemas element.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class SkRegion {

	@Element(required=false)
	private String id;

	@Element(required=false)
	private String name;

	@Element(name="cinemas")
	private SkCinemas cinemas;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Skips the cinemas wrapper and returns its cine list directly.
	 */
	public List<SkCinema> getCinemas() {
		return cinemas.getCinemas();
	}

}
