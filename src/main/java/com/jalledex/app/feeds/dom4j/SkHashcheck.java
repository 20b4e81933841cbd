/*
 * One item of the hash feed, holding four digest strings, one for each of the other feeds. All
 * four elements are required, so an item that lacks any of them fails to deserialize.
 */
package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkHashcheck {

	@Element(name="md5CinemaXmlHash", required=true)
	public String md5CinemaXmlHash;
	
	@Element(name="md5GenreXmlHash", required=true)
	public String md5GenreXmlHash;

	@Element(name="md5TimesXmlHash", required=true)
	public String md5TimesXmlHash;

	@Element(name="md5MovieXmlHash", required=true)
	public String md5MovieXmlHash;

	public String getMd5CinemaXmlHash() {
		return md5CinemaXmlHash;
	}

	public String getMd5GenreXmlHash() {
		return md5GenreXmlHash;
	}

	public String getMd5TimesXmlHash() {
		return md5TimesXmlHash;
	}

	public String getMd5MovieXmlHash() {
		return md5MovieXmlHash;
	}

	
}
