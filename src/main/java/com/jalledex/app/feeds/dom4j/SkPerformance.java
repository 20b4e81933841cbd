/*
 * One performance day, with required weekday, date, altdate and times elements.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.Element;

public class SkPerformance {

	@Element(name = "weekday")
	private String weekday;

	@Element(name = "date")
	private String date;

	@Element(name = "altdate")
	private String altdate;

	@Element(name = "times")
	private SkPerformanceTimes times;

	/**
	 * Skips the nested times wrapper so callers get the time entries directly.
	 */
	public List<SkPerformanceTime> getTimes() {
		return times.getTimes();
	}


	public String getAltdate() {
		return altdate;
	}


	public String getDate() {
		return date;
	}


	public String getWeekday() {
		return weekday;
	}

}
