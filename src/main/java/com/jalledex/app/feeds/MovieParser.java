/*
 * Checks a hash feed to decide which of four XML feeds (movies, genres, cinemas, show times) need
 * reimporting. It then downloads each due feed, parses it with Simple XML and passes the result to
 * the app database. importRequired must run first on the same instance: it sets the per-feed
 * update flags and caches the online hashes. Each import method saves its feed's hash only after a
 * successful insert. Every fetch walks four mirror URLs in order, and MyHttpGet makes up to three
 * attempts per URL, so one feed can cost twelve GET attempts before the method gives up.
 */
package com.jalledex.app.feeds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalledex.app.MovieTableCursorAdapter;
import com.jalledex.app.R;
import com.jalledex.app.SkApplication;
import com.jalledex.app.SplashActivity;
import com.jalledex.app.feeds.dom4j.SkCinemaList;
import com.jalledex.app.feeds.dom4j.SkGenreList;
import com.jalledex.app.feeds.dom4j.SkHashList;
import com.jalledex.app.feeds.dom4j.SkMovieList;
import com.jalledex.app.feeds.dom4j.SkPerformance;
import com.jalledex.app.feeds.dom4j.SkPerformanceList;
import com.jalledex.app.feeds.dom4j.SkSeatingPlan;
import com.jalledex.app.feeds.dom4j.SkTimeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MovieParser {
	private final String TAG = this.getClass().getSimpleName();
	
	private static final boolean DEBUG = false;

	/**
	 * Negative so callers can tell it apart from the 0 to 4 count returned by importRequired.
	 */
	public static final int FAILED_IMPORT = -127;
	
	private Context context;

	/**
	 * One HTTP client per parser; its getUrl is synchronized, so fetches through this parser run
	 * one at a time.
	 */
	MyHttpGet mHttpGet;

	InputStream rssInputStream;
	
	/**
	 * These start true, so an import run without a prior successful importRequired always
	 * downloads its feed; importRequired overwrites all four once a hash list has parsed.
	 */
	public boolean cinemaUpdateRequired = true, genreUpdateRequired = true,
			movieUpdateRequired = true, timesUpdateRequired = true;

	/**
	 * Online hashes cached by importRequired and written to preferences by the matching import
	 * once its insert succeeds, so they must come from a hash check on this same instance.
	 */
	private String cinemaUpdateHash = "", genreUpdateHash = "",
			movieUpdateHash = "", timesUpdateHash = "";
	
	/**
	 * Mirrors are tried from index 0 upward; each retry loop indexes 0 through 3, so every mirror
	 * array needs at least four entries.
	 */
	public final String[] urlHashXml = 
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=hashcheck_app_android" };
	
	public final String[] urlCinemaXml = 
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=cinemas_app_android" };

	public final String[] urlGenreXml = 
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=genres",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=genres",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=genres",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=genres" };

	public final String[] urlMovieXml = 
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=movies_app_android",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=movies_app_android" };

	public final String[] urlTimesXml =
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=times_app_android_v2" };

	/**
	 * The two %s slots take the movie id, then the site id as complex_id.
	 */
	public final String[] urlPerformanceXml =
		{ "http://www.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
		  "http://s1.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
		  "http://s2.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s",
		  "http://s3.feeds.example/website/scripts/xml_feed.php?name=performance_app_android&movie_id=%s&complex_id=%s" };

	String versionName = "";
	
	public MovieParser(Context context) {
		this.context = context;
		mHttpGet = new MyHttpGet();
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Writing a null string removes the key on Android, so the next newFeedRequired reads null and
	 * reports this feed as due.
	 */
	public void clearFeedHash(String feedName){
		saveFeedHash(feedName, null);
	}

	/** Stores a feed's hash once its import has succeeded, so a later check finds it current. */
	private void saveFeedHash(String feedName, String hash){
		SharedPreferences shPrefs = context.getSharedPreferences(
				"SkPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor shPrefsEdit = shPrefs.edit();
		shPrefsEdit.putString(feedName, hash);
		shPrefsEdit.commit();
	}
	
	/**
	 * Returns false only when both hashes exist and match: stored "abc" with online "abc" gives
	 * false, while online "abd" or a missing stored hash gives true.
	 */
	private boolean newFeedRequired(String onlineHash, String feedName) {
		SharedPreferences shPrefs = context.getSharedPreferences(
				"SkPreferences", Context.MODE_PRIVATE);
		String storedHash = shPrefs.getString(feedName, null);
		// The online hash is stored only after the feed's import (saveFeedHash), so a check
		// whose import never ran or failed leaves the feed due.

		// A missing hash always requires a new feed.
		if (storedHash == null || onlineHash == null) {
			return true;
		} else if (onlineHash.equals(storedHash)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a list of SkPerformances for a movie at a particular location.
	 * Will query different server URL's if it fails to retrieve or parse any
	 * content until it runs out of options.
	 * 
	 * @param movieID
	 * @param siteID
	 * @return list of imported performances, or null if all servers failed
	 */
	public List<SkPerformance> getPerformances(int movieID, int siteID) {
		String feedUrl, formattedUrl;
		Serializer serializer;
		List<SkPerformance> performances;

		// Returns the first list that downloads and parses; any exception, including a parse
		// failure, moves on to the next mirror, and null comes back after all four fail.
		for (int i = 0; i <= 3; i++) {
			feedUrl = urlPerformanceXml[i];
			// Integer ids fill the %s slots as decimal text: movieID 42 and siteID 7 give
			// ...movie_id=42&complex_id=7.
			formattedUrl = String.format(feedUrl, movieID, siteID);

			serializer = new Persister();
			try {
				rssInputStream = getUrl(formattedUrl);
				SkPerformanceList performanceList = serializer.read(SkPerformanceList.class, rssInputStream);
				performances = performanceList.getPerformances();
				return performances;
			} catch (Exception e) {
				// Try the next server.
			}
		}
		return null;
	}

	/**
	 * Uses a single URL from the string resources with no mirror fallback; any download or parse
	 * failure returns null.
	 */
	public SkSeatingPlan getSeatingPlan(int performanceID) {
		String feedUrl, formattedUrl;
		Serializer serializer;
		SkSeatingPlan seatingPlan = null;

		feedUrl = context.getString(R.string.urlSeatingXml);
		formattedUrl = String.format(feedUrl, performanceID);
		serializer = new Persister();
		try {
			rssInputStream = getUrl(formattedUrl);
			seatingPlan = serializer.read(SkSeatingPlan.class, rssInputStream);
		} catch (Exception e) {
		}
		return seatingPlan;
	}
	
	/**
	 * Returns the count of how many updates are required. 
	 * @param importTask
	 * @return 0 = no updates, 1-4 = x required, -127 = error
	 */
	public int importRequired(SplashActivity.ImportDataTask importTask) {
		int importsRequired = 0;
		int startTry = 0;
		int maxTries = 3;
		String feedUrl;
		Serializer serializer;
		SkHashList hashList;
		
		// Attempt 0 is silent; attempts 1 to 3 post "Retrying Update Checks... (1/3)" up to
		// "(3/3)" before using the next mirror.
		for (int trylooper = startTry; trylooper <= maxTries; trylooper++) {
			if (trylooper>startTry){
				importTask.publishProgressPublic("Retrying Update Checks... (" + trylooper
						+ "/" + maxTries + ")");
			}
	
			serializer = new Persister();
			try {
				feedUrl = urlHashXml[trylooper];

				rssInputStream = getUrl(feedUrl);

				hashList = serializer.read(SkHashList.class, rssInputStream);

				importsRequired = 0;
				// Cached for the import methods, which save them only after their own import
				// succeeds.
				movieUpdateHash = hashList.getMd5MovieXmlHash();
				genreUpdateHash = hashList.getMd5GenreXmlHash();
				cinemaUpdateHash = hashList.getMd5CinemaXmlHash();
				timesUpdateHash = hashList.getMd5TimesXmlHash();
				// Each feed is checked against its own preference key, the same key its import
				// method later saves or clears.
				if (newFeedRequired(hashList.getMd5MovieXmlHash(), "hashMovies")) {
					importsRequired++;
					movieUpdateRequired = true;
				} else {
					movieUpdateRequired = false;
				}
				Log.d("Bram", movieUpdateRequired + " movieUpdateRequired");

				if (newFeedRequired(hashList.getMd5GenreXmlHash(), "hashGenres")) {
					importsRequired++;
					genreUpdateRequired = true;
				} else {
					genreUpdateRequired = false;
				}
				Log.d("Bram", genreUpdateRequired + " genreUpdateRequired");

				if (newFeedRequired(hashList.getMd5CinemaXmlHash(), "hashCinemas")) {
					importsRequired++;
					cinemaUpdateRequired = true;
				} else {
					cinemaUpdateRequired = false;
				}
				Log.d("Bram", cinemaUpdateRequired + " cinemaUpdateRequired");
				
				if (newFeedRequired(hashList.getMd5TimesXmlHash(), "hashTimes")) {
					importsRequired++;
					timesUpdateRequired = true;
				} else {
					timesUpdateRequired = false;
				}
				Log.d("Bram", timesUpdateRequired + " timesUpdateRequired");

				// For example, if only the movie and times hashes changed, the flags read true,
				// false, false, true and 2 is returned.
				return importsRequired;
			} catch (Exception e) {
				e.printStackTrace();
				// Retry with the next server.
			}
		}
		
		// All four hash mirrors failed; the update flags and cached hashes keep whatever values
		// they held before this call.
		return FAILED_IMPORT;
	}
	
	public int importMovies(SplashActivity.ImportDataTask importTask){
		// When the hash check found movies current, nothing is fetched and 0 is returned.
		if (movieUpdateRequired) {
			int startTry = 0;
			int maxTries = 3;
			int moviePosterWidth = MovieTableCursorAdapter.getBiggestListImageWidth(context);
			
			// With a 200-pixel list image, the medium width is 150.0 on screens up to 540 wide and
			// 100.0 above that, sent as double text.
			String width_params = "&width_medium=" + ((double)moviePosterWidth*0.75);
			if (SkApplication.phoneWidth > 540){
				width_params = "&width_medium=" + ((double)moviePosterWidth*0.5);
			}
			// The full width is 75% of the screen on xlarge screens at least 720 wide, else 65%: a
			// phoneWidth of 800 on a normal screen adds &width=520.0.
			if (SkApplication.screenSizeQualifier.equals("xlarge") && SkApplication.phoneWidth >= 720){
				width_params += "&width=" + (SkApplication.phoneWidth * 0.75);
			}
			else{
				width_params += "&width=" + (SkApplication.phoneWidth * 0.65);
			}
			
			for (int trylooper = startTry; trylooper <= maxTries; trylooper++) {
				if (trylooper>startTry){
					importTask.publishProgressPublic("Retrying Movies... (" + trylooper
							+ "/" + maxTries + ")");
				}
				
				Serializer serializer = new Persister();
				try {
	
					String feedUrl = urlMovieXml[trylooper];
					feedUrl += width_params;
					
					rssInputStream = getUrl(feedUrl);
					SkMovieList movieList = serializer.read(SkMovieList.class, rssInputStream);
	
					// The hash is saved only after insertMovies returns, so an exception from the
					// insert leaves the feed due; the insert's own result is returned to the
					// caller.
					int result = SkApplication.db.insertMovies(movieList.getSkMovies());
					saveFeedHash("hashMovies", movieUpdateHash);
					
					return result;
	
				} catch (Exception e) {
					// Clearing the stored hash on each failed attempt keeps this feed due for the
					// next check, even when every mirror fails.
					clearFeedHash("hashMovies");
					e.printStackTrace();
					// Retry with the next server.
				}
			}

			return FAILED_IMPORT;
		}
		return 0;
	}

	public int importGenres(SplashActivity.ImportDataTask importTask){
		// Same flow as importMovies without size parameters: return 0 when current, otherwise
		// fetch mirror by mirror, insert, then save the hash.
		if (genreUpdateRequired) {
			String feedUrl;
		
			int startTry = 0;
			int maxTries = 3;

			for (int trylooper = startTry; trylooper <= maxTries; trylooper++) {
				if (trylooper>startTry){
					importTask.publishProgressPublic("Retrying Genres... (" + trylooper
							+ "/" + maxTries + ")");
				}
				
				Serializer serializer = new Persister();
				try {
					feedUrl = urlGenreXml[trylooper];

					rssInputStream = getUrl(feedUrl);

					SkGenreList genreList = serializer.read(SkGenreList.class, rssInputStream);

					int result = SkApplication.db.insertGenres(genreList.getGenres());
					saveFeedHash("hashGenres", genreUpdateHash);
					
					return result;

				} catch (Exception e) {
					clearFeedHash("hashGenres");
					e.printStackTrace();
					// Retry with the next server.
				}
			}

			return FAILED_IMPORT;
		}
		return 0;
	}
	
	public int importCinemas(SplashActivity.ImportDataTask importTask){
		if (cinemaUpdateRequired) {
			String feedUrl;
			
			int startTry = 0;
			int maxTries = 3;

			for (int trylooper = startTry; trylooper <= maxTries; trylooper++) {
				if (trylooper>startTry){
					importTask.publishProgressPublic("Retrying Cinemas... (" + trylooper
							+ "/" + maxTries + ")");
				}
				Serializer serializer = new Persister();
				try {
					feedUrl = urlCinemaXml[trylooper];

					rssInputStream = getUrl(feedUrl);
					SkCinemaList cinemaList = serializer.read(
							SkCinemaList.class, rssInputStream);
					
					// Cinemas go to insertRegions as the whole parsed list, not a list extracted
					// from it.
					int result = SkApplication.db.insertRegions(cinemaList);
					saveFeedHash("hashCinemas", cinemaUpdateHash);
					
					return result;

				} catch (Exception e) {
					clearFeedHash("hashCinemas");
					e.printStackTrace();
					// Retry with the next server.
				}
			}

			return FAILED_IMPORT;
		}
		return 0;
	}
	
	public int importTimes(SplashActivity.ImportDataTask importTask){
		int result = 0;
		// Unlike the other imports, this one purges past show times on every path: after a
		// successful insert, after all mirrors fail, and when the feed was current.
		if (timesUpdateRequired) {
			String feedUrl;
			
			int startTry = 0;
			int maxTries = 3;

			for (int trylooper = startTry; trylooper <= maxTries; trylooper++) {
				if (trylooper>startTry){
					importTask.publishProgressPublic("Retrying Show Times... (" + trylooper
							+ "/" + maxTries + ")");
				}
				Serializer serializer = new Persister();
				try {
					feedUrl = urlTimesXml[trylooper];
					rssInputStream = getUrl(feedUrl);
					SkTimeList timeList = serializer.read(
							SkTimeList.class, rssInputStream);
					
					result = SkApplication.db.insertTimes(timeList.getTimes());
					saveFeedHash("hashTimes", timesUpdateHash);

					// This purge sits inside the try, so an exception from it clears the hash that
					// was just saved and moves on to the next mirror.
					SkApplication.db.purgePastTimes();
					return result;
					
				} catch (Exception e) {
					clearFeedHash("hashTimes");
					e.printStackTrace();
					// Retry with the next server.
				}
			}

			// Import failed
			SkApplication.db.purgePastTimes();
			return FAILED_IMPORT;
		}
		SkApplication.db.purgePastTimes();
		return 0;
	}

	
	/**
	 * Logs any fetch failure and returns null for it, so callers see a null stream rather than an
	 * exception.
	 */
	public InputStream getUrl(String urlString) throws IOException{
		InputStream is = null;

		try {
			is = mHttpGet.getUrl(urlString);
		} catch (Exception e) {
			is = null;
			e.printStackTrace();
		}
		return is;
	}
}
