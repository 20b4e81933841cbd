/*
 * Gathers the Seat elements into the list that the seating result wrapper exposes.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class SkSeats {

	@ElementList(entry = "Seat", inline = true)
	private List<SkSeat> seats;

	public List<SkSeat> getSeats() {
		return seats;
	}

}
