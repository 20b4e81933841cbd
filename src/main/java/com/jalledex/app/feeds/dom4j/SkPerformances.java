/*
 * Collects the performance elements found inside the item element of the performance feed and
 * returns them unchanged.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkPerformances {

	@ElementList(entry = "performance", inline = true)
	private List<SkPerformance> performances;

	public List<SkPerformance> getPerformances() {
		return performances;
	}

}
