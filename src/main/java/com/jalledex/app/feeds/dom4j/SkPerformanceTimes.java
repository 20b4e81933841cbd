/*
 * Collects the time elements of a times block; SkPerformance hands out this list through its own
 * getTimes.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkPerformanceTimes {

	@ElementList(entry = "time", inline = true)
	private List<SkPerformanceTime> times;

	public List<SkPerformanceTime> getTimes() {
		return times;
	}

}
