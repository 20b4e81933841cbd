/*
 * Root of the hash feed. Each of the four digest getters reads from the first item only, so any
 * later items are never consulted.
 */
package com.jalledex.app.feeds.dom4j;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SkHashList {

	@ElementList(entry = "item", inline = true)
	private List<SkHashcheck> hashes;

	public List<SkHashcheck> getHashes() {
		return hashes;
	}
	
	/**
	 * Needs at least one item: if the list is empty, get(0) throws IndexOutOfBoundsException, and
	 * the other three getters behave the same way.
	 */
	public String getMd5CinemaXmlHash() {
		return getHashes().get(0).getMd5CinemaXmlHash();
	}
	
	public String getMd5GenreXmlHash() {
		return getHashes().get(0).getMd5GenreXmlHash();
	}
	
	public String getMd5TimesXmlHash() {
		return getHashes().get(0).getMd5TimesXmlHash();
	}

	public String getMd5MovieXmlHash() {
		return getHashes().get(0).getMd5MovieXmlHash();
	}

}
