/*
 * Reads the cine elements of a region's cinemas element straight into a list, with no extra
 * wrapper element in between.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkCinemas {

	@ElementList(entry = "cine", inline = true)
	private List<SkCinema> cinemas;

	public List<SkCinema> getCinemas() {
		return cinemas;
	}

}
