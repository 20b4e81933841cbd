/*
 * One show time from a times element. The uid, show_time, screen, remote and show_num elements are
 * required, prestige and isreserved are optional, and every value is kept as raw text.
 */
package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkPerformanceTime {

	@Element(name = "uid")
	private String uid;

	@Element(name = "show_time")
	private String showTime;

	@Element(name = "screen")
	private String screen;

	/**
	 * Optional, so getPrestige returns null for a time that has no prestige element; isreserved
	 * below behaves the same way.
	 */
	@Element(name = "prestige", required=false)
	private String prestige;
	
	@Element(name = "remote")
	private String remote;

	@Element(name = "isreserved", required=false)
	private String isreserved;

	@Element(name = "show_num")
	private String showNum;

	
	public String getUid() {
		return uid;
	}

	public String getShowTime() {
		return showTime;
	}

	public String getScreen() {
		return screen;
	}

	public String getPrestige() {
		return prestige;
	}

	public String getRemote() {
		return remote;
	}

	public String getIsreserved() {
		return isreserved;
	}

	public String getShowNum() {
		return showNum;
	}

}
