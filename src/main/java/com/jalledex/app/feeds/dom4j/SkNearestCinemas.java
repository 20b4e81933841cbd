/*
 * Wraps the cine elements of a nearest-cinemas result; the list itself is optional.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkNearestCinemas {

	@ElementList(entry = "cine", inline = true, required=false)
	private List<SkNearestCinema> cinemas;

	public List<SkNearestCinema> getCinemas() {
		return cinemas;
	}
	
	/**
	 * Returns false when no cine element was read, because the list is then left null rather than
	 * empty.
	 */
	public boolean hasCinemas() {
		return (cinemas != null);
	}

}
