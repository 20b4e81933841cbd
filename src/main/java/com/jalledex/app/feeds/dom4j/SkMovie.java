/*
 * Maps one movie item. The id and name elements must be present; every other child is optional and
 * stays null when absent. All values are kept as raw text, including counts, dates and id lists,
 * so callers must do their own parsing. Images and trailers bind to nested objects, and
 * cinemaPrestigeIds is the only field with a setter.
 */
package com.jalledex.app.feeds.dom4j;

import org.simpleframework.xml.Element;

public class SkMovie {

	/**
	 * Required, like name: a movie item without an id element fails deserialization instead of
	 * producing a null id.
	 */
	@Element(name = "id")
	private String id;

	@Element(name = "name")
	private String name;
	
	@Element(name = "body", required=false)
	private String body;
	
	@Element(name = "running_time", required=false)
	private String runningTime;

	@Element(name = "remote", required=false)
	private String remote;

	@Element(name = "release_date", required=false)
	private String releaseDate;
	
	@Element(name = "release_num", required=false)
	private String releaseNum;

	@Element(name = "coming_soon", required=false)
	private String comingSoon;

	@Element(name = "restriction", required=false)
	private String restriction;

	@Element(name = "restriction_reason", required=false)
	private String restrictionReason;

	@Element(name = "current_date", required=false)
	private String currentDate;

	@Element(name = "nouveau", required=false)
	private String nouveau;

	@Element(name = "performance_count", required=false)
	private String performanceCount;

	@Element(name = "weight_count", required=false)
	private String weightCount;

	/**
	 * Kept as one unsplit string, as are the cinema id fields below, so splitting the ids is left
	 * to the caller.
	 */
	@Element(name = "genre_ids", required=false)
	private String genreIds;

	@Element(name = "cinema_ids", required=false)
	private String cinemaIds;
	
	@Element(name = "cinema_prestige_ids", required=false)
	private String cinemaPrestigeIds;

	/**
	 * Bound from the images element into a nested object and read back through getMovieImages; it
	 * is null when the feed leaves the element out.
	 */
	@Element(name = "images", required=false)
	private SkMovieImage image;

	/**
	 * Bound from the trailers element in the same way and read through getMovieTrailer; it is null
	 * when that element is absent.
	 */
	@Element(name = "trailers", required=false)
	private SkMovieTrailer trailer;
	
	@Element(name = "actors", required=false)
	private String actors;
	
	@Element(name = "directors", required=false)
	private String directors;
	
	@Element(name = "producers", required=false)
	private String producers;

	@Element(name = "people", required=false)
	private String people;

	public SkMovieImage getMovieImages() {
		return image;
	}

	public SkMovieTrailer getMovieTrailer() {
		return trailer;
	}
	
	public String getCinemaPrestigeIds() {
		return cinemaPrestigeIds;
	}

	/**
	 * Replaces only the parsed prestige id string; every other field keeps the value the feed
	 * supplied.
	 */
	public void setCinemaPrestigeIds(String cinemaPrestigeIds) {
		this.cinemaPrestigeIds = cinemaPrestigeIds;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	public String getRunningTime() {
		return runningTime;
	}

	public String getRemote() {
		return remote;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public String getReleaseNum() {
		return releaseNum;
	}

	public String getComingSoon() {
		return comingSoon;
	}

	public String getRestriction() {
		return restriction;
	}

	public String getRestrictionReason() {
		return restrictionReason;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public String getNouveau() {
		return nouveau;
	}

	public String getPerformanceCount() {
		return performanceCount;
	}

	public String getWeightCount() {
		return weightCount;
	}

	public String getGenreIds() {
		return genreIds;
	}

	public String getCinemaIds() {
		return cinemaIds;
	}

	public String getActors() {
		return actors;
	}

	public String getDirectors() {
		return directors;
	}

	public String getProducers() {
		return producers;
	}

	public String getPeople() {
		return people;
	}

}
