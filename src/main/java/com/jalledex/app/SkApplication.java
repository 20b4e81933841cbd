/*
 * Reads build, display and color settings from resources once in onCreate and opens the shared
 * database there; after that, screens read and write these static fields and call the helpers
 * directly. The fields are plain public statics with no locking, so a value one screen stores is
 * what the next screen reads. The two date helpers share daysFromToday, which counts whole days
 * from local midnight, so relative day names and release banners agree on which day is today.
 * Colors reach screens only through getColor, whose map stays empty until onCreate has run.
 */
package com.jalledex.app;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageView;

import com.jalledex.app.feeds.ProfileParser.SkProfile;
import com.jalledex.app.ui.BookingCounter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The application: holds the state every screen shares (selection, booking and profile state), the
 * database, the image loader and the small helpers the screens call.
 */
public class SkApplication extends Application {

	// Class names, as getLocalClassName() and getSimpleName() give them
	public static final String F_CLASS_NONE = "None";
	public static final String F_CLASS_MOVIE_LIST = "MovieListActivity";
	public static final String F_CLASS_MOVIE_DETAIL = "MovieDetailActivity";
	public static final String F_CLASS_PERFORMANCES = "PerformanceActivity";
	public static final String F_CLASS_SEATING_RESERVED = "SeatingWebActivity";
	public static final String F_CLASS_SEATING_UNRESERVED = "SeatingUnreservedActivity";
	public static final String F_CLASS_DISCOUNT = "DiscountActivity";
	public static final String F_CLASS_CHECKOUT = "CheckoutActivity";
	public static final String F_CLASS_MIMONEY = "MiMoneyActivity";
	public static final String F_CLASS_CREDIT_CARD = "CreditCardActivity";
	public static final String F_CLASS_BOOKING_COMPLETE = "BookingCompleteActivity";
	public static final String F_CLASS_BOOKING_HISTORY_DETAIL = "BookingHistoryDetailActivity";
	public static final String F_CLASS_PROFILE_CHECK_EMAIL = "ProfileCheckEmailActivity";
	public static final String F_CLASS_PROFILE_SELECT = "ProfileSelectActivity";
	public static final String F_CLASS_PROFILE_FORGOT_PASSWORD = "ProfileForgotPasswordActivity";
	public static final String F_CLASS_PROFILE_REGISTER = "ProfileRegisterActivity";
	public static final String F_CLASS_PROFILE_EDIT = "ProfileEditActivity";

	public static final int DATA_GENRE_ID_3D = 19;
	public static final String SESSION_COOKIE_NAME = "PHPSESSID";
	public static String FlurryApiKey = "YOUR_FLURRY_API_KEY";

	/**
	 * Null until onCreate assigns it, like imageLoader below.
	 */
	public static MovieDbAdapter db;
	public static ImageLoader imageLoader;
	/**
	 * Created when the class loads, so one cookie store lasts for the whole process and is shared
	 * by every reader of this field.
	 */
	public static CookieStore cookieStore = new BasicCookieStore();

	// Build, device and screen
	public static boolean isCommercialBuild = true;
	public static boolean isTablet = false;
	public static String screenSizeQualifier = "normal";
	/**
	 * Pixel size measured once in onCreate; getScreenWidth and getScreenHeight read the current
	 * values on each call instead.
	 */
	public static int phoneWidth, phoneHeight;
	public static int heightMovieHeader, heightFilter, heightFooter, overlayPadding;
	/**
	 * Kept as the fallback for when the stored preference is absent; onCreate replaces it with the
	 * value from SkPreferences.
	 */
	public static int defaultFontSize = 16;
	public static boolean allowTouch = true;

	// Selection
	public static boolean isCommercial = true, isComingSoon = false;
	/**
	 * An id no screen has stored yet stays 0, the int default.
	 */
	public static int cinemaId, cinemaUid, regionId, type, genreId, timeId, movieId;
	public static String cinemaName = "", regionName = "", typeName = "", genreName = "", timeName = "", movieName = "";
	public static String movieRestriction = "", movieRestrictionReason = "";

	// The cinema remembered for each mode while the other is shown
	public static int oldCommercialCinemaId, oldCommercialCinemaUid, oldCommercialRegionId, oldCommercialType;
	public static String oldCommercialCinemaName = "", oldCommercialRegionName = "", oldCommercialTypeName = "";
	public static int oldNouveauCinemaId, oldNouveauCinemaUid, oldNouveauRegionId, oldNouveauType;
	public static String oldNouveauCinemaName = "", oldNouveauRegionName = "", oldNouveauTypeName = "";

	// Booking
	public static String bapiSessionId = "";
	/**
	 * Null until a booking session sets an expiry.
	 */
	public static Calendar bapiSessionExpires;
	public static boolean isBookingConfirmed;
	public static BookingCounter bookingCounter;
	public static int performanceId;
	public static String performanceShowTime = "", performanceShowNum = "", performanceScreen = "", performanceDate = "", performanceAltDate = "";
	public static boolean performanceIsReserved;
	public static String paymentType = "";

	// Profile, messages and push
	public static int profileId, savedProfileId;
	public static String profileSessionId = "";
	public static boolean promptForLogin;
	public static List<SkProfile> userProfiles;
	public static SkProfile selectedProfile;
	public static boolean hasMcNumber, hasMessages, hasNewMessages, hasCheckedMessages;
	/**
	 * Held as text, starting at "0".
	 */
	public static String newMessageCount = "0";
	public static boolean registeringWithSk;

	/**
	 * Filled in onCreate; before that getColor finds no entry and gives white.
	 */
	private static final Map<String, Integer> colors = new HashMap<String, Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		Resources res = getResources();
		// isCommercial starts equal to the build flag; because they are separate fields, changing
		// the mode later leaves isCommercialBuild as it was read here.
		isCommercialBuild = res.getBoolean(R.bool.is_commercial_build);
		isCommercial = isCommercialBuild;
		isTablet = res.getBoolean(R.bool.is_tablet);
		screenSizeQualifier = res.getString(R.string.screensize_qualifier);
		heightMovieHeader = res.getInteger(R.integer.heading_height);
		heightFilter = res.getInteger(R.integer.filter_height);
		heightFooter = res.getInteger(R.integer.footer_height);
		overlayPadding = res.getInteger(R.integer.overlay_padding);
		// Measured from this application's display metrics in the orientation current at start-up.
		phoneWidth = getScreenWidth(this);
		phoneHeight = getScreenHeight(this);
		// The stored preference wins; the current field value (16 unless something changed it
		// earlier) is only the default for a missing key.
		defaultFontSize = getSharedPreferences("SkPreferences", MODE_PRIVATE).getInt("defaultFontSize", defaultFontSize);

		// Each base color is stored as it is, and also at three quarters of its brightness through
		// darker, under the Alt or darker key.
		int blue = res.getColor(R.color.skBackgroundBlue), green = res.getColor(R.color.skBackgroundGreen);
		colors.put("backgroundBlue", blue);
		colors.put("backgroundGreen", green);
		colors.put("backgroundBlueAlt", darker(blue));
		colors.put("backgroundGreenAlt", darker(green));
		colors.put("grey", res.getColor(R.color.skGrey));
		colors.put("blue", res.getColor(R.color.skBlue));
		colors.put("green", res.getColor(R.color.skGreen));
		colors.put("darkerblue", darker(res.getColor(R.color.skBlue)));
		colors.put("darkergreen", darker(res.getColor(R.color.skGreen)));

		// Opened here, so a new database forgets the stored feed hashes before the first import.
		db = new MovieDbAdapter(this).openDb();
		// ImageLoader.getInstance() gives the library's process-wide instance; this field only
		// keeps a reference to it.
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Scales each channel by 3/4 with integer division and returns an opaque color, since
	 * Color.rgb sets alpha to 255; for example red 200, green 255, blue 0 becomes 150, 191, 0.
	 */
	private static int darker(int color) {
		return Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
	}

	/**
	 * Returns the color stored under name, or Color.WHITE for any name that onCreate never stored.
	 */
	public static int getColor(String name) {
		Integer color = colors.get(name);
		return color == null ? Color.WHITE : color;
	}

	/**
	 * Reads the display metrics on each call, so the result follows the context's current
	 * configuration, unlike phoneWidth.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Density as the dpi value from DisplayMetrics, for example 160 on a medium-density screen.
	 */
	public static int getScreenDpi(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	/** Forgets the stored feed hashes and the last update, so the next start imports every feed. */
	public static void cleanHashCache(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("SkPreferences", MODE_PRIVATE).edit();
		editor.remove("hashMovies").remove("hashGenres").remove("hashCinemas").remove("hashTimes").remove("lastUpdate");
		// commit() returns only after the removal has been written, so a start that follows finds
		// none of the five keys.
		editor.commit();
	}

	public static ProgressDialog showLoadingDialogMessage(Context context, String message) {
		return showLoadingDialogMessage(context, message, true);
	}

	/**
	 * The dialog has an empty title and shows at once; the caller holds the returned dialog and
	 * must dismiss it.
	 */
	public static ProgressDialog showLoadingDialogMessage(Context context, String message, boolean indeterminate) {
		return ProgressDialog.show(context, "", message, indeterminate);
	}

	/** Removes the overlay fragment, if one shows. */
	public static void killOverlays(BaseActivity activity) {
		killOverlaysWithReplace(activity, false);
	}

	/** Removes the overlay fragment; when another replaces it, it goes without the closing animation. */
	public static void killOverlaysWithReplace(BaseActivity activity, boolean replacing) {
		// Only a fragment tagged "overlay" is found; a fragment added under any other tag is left
		// alone.
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("overlay");
		if (fragment != null) {
			try {
				// When replacing, the exit animation is 0, so the old overlay does not slide out
				// over the new one; the enter animation is 0 because this transaction adds
				// nothing.
				fragmentManager.beginTransaction()
						.setCustomAnimations(0, replacing ? 0 : R.anim.slide_up_out)
						.remove(fragment).commitAllowingStateLoss();
				// Running the removal now means that a lookup of the "overlay" tag right after
				// this call no longer finds it. commitAllowingStateLoss lets the removal happen
				// even after the activity has saved its state, and any exception from either call
				// is ignored.
				fragmentManager.executePendingTransactions();
			} catch (Exception e) {
			}
		}
	}

	public static void setBackgroundLogo(int resourceId, ImageView imageView) {
		imageView.setImageResource(resourceId);
	}

	public static void styleButton(Button button) {
		// Commercial mode uses btn_generic unless type is 3; type 3, or the other mode, uses
		// n_btn_generic.
		button.setBackgroundResource(isCommercial && type != 3 ? R.drawable.btn_generic : R.drawable.n_btn_generic);
	}

	public static String md5(String text) {
		try {
			// Hashes the UTF-8 bytes. BigInteger(1, ...) reads the digest as a positive number and
			// %032x pads it to 32 hex digits, so a digest that starts with zero bytes keeps its
			// leading zeros.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// If getting MD5 or encoding the text fails, the decimal String.hashCode of the text
			// is returned instead, which is not 32 hex digits.
			return String.valueOf(text.hashCode());
		}
	}

	/** "Today", "Tomorrow" or the day's name and date, for a yyyyMMdd date. */
	public static String getRelativeDayName(String date) {
		try {
			// Input that does not parse as yyyyMMdd, null included, comes back from the catch as
			// it was given.
			Date day = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
			int days = daysFromToday(day);
			if (days == 0) return "Today";
			if (days == 1) return "Tomorrow";
			// For any day other than today or tomorrow, past days included, the label is the full
			// weekday, the day of the month without padding and the short month name.
			return new SimpleDateFormat("EEEE d MMM", Locale.US).format(day);
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * The banner for a movie released on releaseDate (yyyy-MM-dd): for a coming-soon movie how soon
	 * it opens, for a showing one whether it is in its first week; -1 for none.
	 */
	public static int getBannerResource(String releaseDate, String comingSoon, boolean larger) {
		int days;
		try {
			// A release date that does not parse as yyyy-MM-dd, null included, gives no banner.
			days = daysFromToday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(releaseDate));
		} catch (Exception e) {
			return -1;
		}
		// A coming-soon movie gets a countdown banner only for days 0 to 6 ahead; past dates and
		// dates a week or more away fall through the switch to -1.
		if ("1".equals(comingSoon)) {
			switch (days) {
			case 0: return larger ? R.drawable.today_larger : R.drawable.today_large;
			case 1: return larger ? R.drawable.tomorrow_larger : R.drawable.tomorrow_large;
			case 2: return larger ? R.drawable.in2days_larger : R.drawable.in2days_large;
			case 3: return larger ? R.drawable.in3days_larger : R.drawable.in3days_large;
			case 4: return larger ? R.drawable.in4days_larger : R.drawable.in4days_large;
			case 5: return larger ? R.drawable.in5days_larger : R.drawable.in5days_large;
			case 6: return larger ? R.drawable.this_week_larger : R.drawable.this_week_large;
			}
		} else if (days <= 0 && days > -7) {
			return larger ? R.drawable.first_week_larger : R.drawable.first_week_large;
		}
		return -1;
	}

	/**
	 * Counts days from local midnight today. Rounding instead of truncating absorbs a 23- or
	 * 25-hour day at a daylight-saving change: tomorrow's midnight 23 hours away gives 0.958,
	 * which rounds to 1. Yesterday's midnight gives -1.
	 */
	private static int daysFromToday(Date date) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) Math.round((date.getTime() - today.getTimeInMillis()) / 86400000.0);
	}
}
