/*
 * Keeps a local SQLite copy of feed data (regions, cinemas with their nearest cinemas, genres,
 * movies and show dates) and a record of completed bookings, and reads movie and cinema lists back
 * for display. Each insert method calls openDb, empties its tables, then bulk-loads rows through
 * DatabaseUtils.InsertHelper, skipping rows that fail and returning how many were stored.
 * getMovies and getCinema build SQL from filter values held in static SkApplication fields and run
 * it on SkApplication.db rather than on this adapter's handle. query and rawQuery open this
 * adapter's handle and close it again around each call. DatabaseHelper creates the schema the
 * first time the file is opened, and static helpers clean comma lists and format names and byte
 * counts.
 */
package com.jalledex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;

import com.jalledex.app.feeds.BapiBasket;
import com.jalledex.app.feeds.dom4j.SkCinema;
import com.jalledex.app.feeds.dom4j.SkCinemaList;
import com.jalledex.app.feeds.dom4j.SkGenre;
import com.jalledex.app.feeds.dom4j.SkMovie;
import com.jalledex.app.feeds.dom4j.SkMovieImage;
import com.jalledex.app.feeds.dom4j.SkMovieTrailer;
import com.jalledex.app.feeds.dom4j.SkNearestCinema;
import com.jalledex.app.feeds.dom4j.SkRegion;
import com.jalledex.app.feeds.dom4j.SkTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MovieDbAdapter
{

    final static String TAG = MovieDbAdapter.class.getSimpleName();
    private final static boolean DEBUG = false;
    public final static boolean DEBUG_QUERIES = false;

    final static String DB_NAME = "sk.db";
    final static int DB_VERSION = 1;

    /**
     * Prefix that insertMovies puts in front of each non-blank image path from the feed, so the
     * image columns hold complete addresses.
     */
    public final static String IMAGE_BASE_URL = "http://cdn1.cinema-assets.example/assets/";

    /**
     * Values written to booking_items.item_type by insertBooking: one row per booked seat uses the
     * seat type, one row per discount card uses the discount type.
     */
    public final static String ITEM_TYPE_SEAT = "seat";
    public final static String ITEM_TYPE_DISCOUNT = "discount";

    /**
     * The helper is created in the constructor; db stays null until the first openDb, which also
     * reopens it after closeDb. Every insert method reaches the table through this field, so
     * openDb must run first.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db = null;

    int queriesRunning = 0;
    private final Context context;
    ContentValues values;

    /**
     * Table names shared by the schema in DatabaseHelper.onCreate and all SQL here. The tables are
     * only created when the file is new, and onUpgrade changes nothing, so a renamed constant only
     * matches databases created after the change.
     */
    public static final String TABLE_MOVIES = "movies";
    public static final String TABLE_TIMES = "times";
    public static final String TABLE_GENRES = "genres";
    public static final String TABLE_REGIONS = "regions";
    public static final String TABLE_CINEMAS = "cinemas";
    public static final String TABLE_BOOKINGS = "bookings";
    public static final String TABLE_BOOKING_ITEMS = "booking_items";
    public static final String TABLE_CLOSEST_CINEMAS = "closest_cinemas";

    /**
     * Column names shared by schema, inserts and queries. _id is the row id column name that
     * Android cursor adapters look for.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_BODY = "body";
    /**
     * Stored in times with a leading and trailing comma, e.g. ",1,3,12,", so getMovies can match
     * one whole id with LIKE '%,3,%' without also hitting 13.
     */
    public static final String FIELD_CINEMA_IDS = "cinema_ids";
    public static final String FIELD_CINEMA_PRESTIGE_IDS = "cinema_prestige_ids";
    /**
     * Stored in movies wrapped in commas the same way as cinema_ids, e.g. ",2,5,", for the genre
     * filter in getMovies; a movie with no genres gets an empty string and never matches it.
     */
    public static final String FIELD_GENRE_IDS = "genre_ids";
    public static final String FIELD_GENRE_ID = "genre_id";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_MOVIE_ID = "movie_id";
    public static final String FIELD_RUNNING_TIME = "running_time";
    public static final String FIELD_RELEASE_DATE = "release_date";
    public static final String FIELD_RELEASE_NUM = "release_num";
    public static final String FIELD_COMING_SOON = "coming_soon";
    public static final String FIELD_RESTRICTION = "restriction";
    public static final String FIELD_RESTRICTION_REASON = "restriction_reason";
    public static final String FIELD_NOUVEAU = "nouveau";
    public static final String FIELD_PERFORMANCE_COUNT = "performance_count";
    public static final String FIELD_WEIGHT_COUNT = "weight_count";
    public static final String FIELD_SMALL_IMAGE = "small_image";
    public static final String FIELD_MEDIUM_IMAGE = "medium_image";
    public static final String FIELD_LARGE_IMAGE = "large_image";
    public static final String FIELD_HI_480 = "hi_480";
    public static final String FIELD_LO_480 = "lo_480";
    public static final String FIELD_HI_320 = "hi_320";
    public static final String FIELD_LO_320 = "lo_320";
    public static final String FIELD_HI_480_SIZE = "hi_480_size";
    public static final String FIELD_LO_480_SIZE = "lo_480_size";
    public static final String FIELD_HI_320_SIZE = "hi_320_size";
    public static final String FIELD_LO_320_SIZE = "lo_320_size";
    public static final String FIELD_ACTORS = "actors";
    public static final String FIELD_DIRECTORS = "directors";
    public static final String FIELD_PRODUCERS = "producers";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_GPS_LAT = "gps_lat";
    public static final String FIELD_GPS_LON = "gps_lon";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TYPE_NAME = "type_name";
    public static final String FIELD_REGION_ID = "region_id";
    public static final String FIELD_SUPER_COOL_PRINTER = "super_cool_printer";
    public static final String FIELD_CINEMA_ID = "cinema_id";
    public static final String FIELD_CINEMA_NAME = "cinema_name";
    public static final String FIELD_PARENT_ID = "parent_id";
    public static final String FIELD_DISTANCE = "distance";
    public static final String FIELD_MOVIE_NAME = "movie_name";
    public static final String FIELD_BOOKING_FEE = "booking_fee";
    public static final String FIELD_DISCOUNT = "discount";
    public static final String FIELD_TOTAL = "total";
    public static final String FIELD_PAYMENT_TYPE = "payment_type";
    public static final String FIELD_ITEM_TYPE = "item_type";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_SEATS = "seats";
    public static final String FIELD_BOOKING_ID = "booking_id";
    public static final String FIELD_CREATED = "created";

    /**
     * Turns a comma list into distinct non-empty values in first-seen order. Pieces that are
     * empty, the literal text "null" or already seen are dropped, so ",3,,5,3,null," gives ["3",
     * "5"]. A null input gives an empty array instead of throwing.
     */
    public static String[] getStringArrayFromCsv(String csvString)
    {
        if (csvString != null)
        {
            String[] genreArray = TextUtils.split(csvString, ",");
            List<String> tempGenreList = new ArrayList<String>();
            for (String string : genreArray)
            {
                // Empty pieces come from the wrapping commas and from GROUP_CONCAT joins in
                // getMovies; the contains check drops an id repeated across several show dates.
                if (string != null && string.length() > 0 && !string.equals("null") && !tempGenreList.contains(string))
                {
                    tempGenreList.add(string);
                }
            }
            return tempGenreList.toArray(new String[tempGenreList.size()]);
        }
        else
        {
            return new String[0];
        }
    }


    /**
     * Only builds the helper; nothing is opened until openDb, so constructing an adapter does no
     * disk work.
     */
    public MovieDbAdapter(Context context)
    {
        this.context = context;
        values = new ContentValues();
        dbHelper = new DatabaseHelper(this.context);
    }

    // ---opens the database---
    public synchronized MovieDbAdapter openDb() throws SQLException
    {
        // The helper is rebuilt if missing, and a writable handle is fetched when none exists or
        // the last one was closed. An open handle is reused, so calling this at the start of every
        // method is cheap. The method is synchronized together with closeDb so that opening and
        // closing do not interleave on this adapter. Returns this for chaining.
        if (dbHelper == null)
        {
            dbHelper = new DatabaseHelper(this.context);
        }
        if (this.db == null)
        {
            this.db = dbHelper.getWritableDatabase();
        }
        else if (!this.db.isOpen())
        {
            this.db = dbHelper.getWritableDatabase();
        }
        return this;
    }

    // ---closes the database---
    public synchronized void closeDb()
    {
        // Only an open handle is closed, and errors from close are discarded. db keeps its
        // reference, and the next openDb sees isOpen() as false and reopens it.
        if (this.db != null && this.db.isOpen())
        {
            try
            {
                this.db.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * True only when a movies row with this id has performance_count above zero. A null id returns
     * false before any query runs, and the id is bound as a parameter rather than pasted into the
     * SQL.
     */
    public boolean isMovieBookable(String movieId)
    {
        openDb();
        if (movieId == null)
        {
            return false;
        }
        String sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s > 0 ", FIELD_ID, TABLE_MOVIES, FIELD_ID,
                FIELD_PERFORMANCE_COUNT);
        Cursor c = this.db.rawQuery(sql, new String[] { movieId });
        // The cursor is only needed for its row count, so it is closed at once and just the
        // boolean is returned.
        boolean bookable = (c.getCount() > 0);
        c.close();
        return bookable;
    }

    /**
     * Builds the movie list SQL from the static filter fields in SkApplication (isCommercial,
     * isComingSoon, cinemaId, genreId, timeId, movieId) and runs it on SkApplication.db, not
     * this.db. The caller owns and must close the returned cursor. A filter whose id is zero or
     * less is left out.
     */
    public Cursor getMovies()
    {
        // A negative timeId is reset to 0, which the date filter below treats as no date chosen.
        if (SkApplication.timeId < 0)
        {
            SkApplication.timeId = 0;
        }

        // The always-true 1=1 lets every optional filter below begin with AND, whichever of them
        // are applied.
        String where = " WHERE 1=1 ";

        // are we looking for only Nouveau movies?
        if (!SkApplication.isCommercial)
        {
            // hide normal movies
            where += String.format(" AND %s = 1", FIELD_NOUVEAU);
        }

        // are we looking at the Coming Soon list?
        if (!SkApplication.isComingSoon)
        {
            // hide coming soon movies
            where += String.format(" AND %s = 0 AND %s > 0", FIELD_COMING_SOON, FIELD_PERFORMANCE_COUNT);
        }
        else
        {
            where += String.format(" AND %s = 1", FIELD_COMING_SOON);
        }

        // are we filtering by cinema?
        if (SkApplication.cinemaId > 0)
        {
            where += String.format(" AND %s.%s LIKE '%%,%s,%%' ", TABLE_TIMES, FIELD_CINEMA_IDS, SkApplication.cinemaId);
        }

        // are we filtering by genre?
        if (SkApplication.genreId > 0)
        {
            where += String.format(" AND %s LIKE '%%,%s,%%' ", FIELD_GENRE_IDS, SkApplication.genreId);
        }

        // are we filtering by time?
        if (SkApplication.timeId > 0 && !SkApplication.isComingSoon)
        {
            where += String.format(" AND %s.%s = %s ", TABLE_TIMES, FIELD_DATE, SkApplication.timeId);
        }

        // The normal list sorts by movie name; Coming Soon sorts by release_date text, which
        // orders by date only if the feed uses a year-first format.
        String order = FIELD_NAME + " ASC ";
        if (SkApplication.isComingSoon)
        {
            // sort by the release date in coming soon
            order = FIELD_RELEASE_DATE + " ASC ";
        }

        // "movies._id = 42 DESC" is 1 for movie 42 and 0 for every other row, so the selected
        // movie comes first and the rest keep the name or release-date order.
        if (SkApplication.movieId > 0)
        {
            // put selected Movie at top of list
            order = String.format("%s.%s = %s DESC, %s", TABLE_MOVIES, FIELD_ID, SkApplication.movieId, order);
        }

        // Positional format arguments: %4$s is movies, %3$s times, %5$s movie_id, %2$s _id and
        // %6$s cinema_ids. GROUP_CONCAT joins the cinema_ids of every matching times row with
        // commas, e.g. ",1,3," and ",3,5," become ",1,3,,,3,5,", which getStringArrayFromCsv turns
        // into ["1", "3", "5"].
        String query = "SELECT DISTINCT %4$s.*, GROUP_CONCAT(%6$s) AS %6$s FROM %4$s ";

        // need to join to times table so we can search for cinemas
        query += " LEFT JOIN %3$s ON %3$s.%5$s = %4$s.%2$s ";
        query = String.format(query, FIELD_DATE, FIELD_ID, TABLE_TIMES, TABLE_MOVIES, FIELD_MOVIE_ID, FIELD_CINEMA_IDS);

        // append the WHERE part
        query += where;

        // The join gives one row per show date for each movie; grouping on the movie id collapses
        // them back to one row, with the cinema lists merged by GROUP_CONCAT.
        query += " GROUP BY " + TABLE_MOVIES + "." + FIELD_ID + " ";

        // append the ORDER BY part
        query += " ORDER BY " + order;
        /*
         * SQL looks like this: SELECT DISTINCT movies.*, GROUP_CONCAT(cinema_ids) AS cinema_ids FROM movies LEFT JOIN
         * times ON times.movie_id = movies._id WHERE 1=1 AND times.cinema_ids LIKE '%,3,%' GROUP BY movies._id ORDER
         * BY name ASC
         */

        return SkApplication.db.rawQuery(query, null);
    }

    /**
     * Returns the cinema row with this id plus its region's name as region_name; a cinema whose
     * region is missing still comes back with region_name NULL. The int id is written straight
     * into the SQL, and the query runs on SkApplication.db, with the caller closing the cursor.
     */
    public Cursor getCinema(int cinemaId)
    {
        String query = "SELECT " + TABLE_CINEMAS + ".*, " + TABLE_REGIONS + ".name AS region_name " +
                       "FROM " + TABLE_CINEMAS + " " +
                       "LEFT JOIN " + TABLE_REGIONS + " ON " + TABLE_CINEMAS + ".region_id = " + TABLE_REGIONS + "." + FIELD_ID + " " +
                       "WHERE " + TABLE_CINEMAS + "." + FIELD_ID + " = " + cinemaId;
        return SkApplication.db.rawQuery(query, null);
    }

    // Get all movies regardless of what genre is selected
    public Cursor getMoviesNoGenre()
    {
        // getMovies reads genreId from shared static state, so it is set to 0 for this one call
        // and the saved value is put back afterwards; every other filter stays active.
        int tempId = SkApplication.genreId;
        SkApplication.genreId = 0;
        Cursor retCursor = getMovies();
        SkApplication.genreId = tempId;
        return retCursor;
    }

    /**
     * Maps a comma list of genre ids to names joined with ", ". With {"2": "Drama", "5": "Comedy"}
     * and ",2,5," the split gives ["", "2", "5"], the empty piece is skipped and the result is
     * "Drama, Comedy". Ids missing from the map are skipped, and an input with no known ids gives
     * "". movieGenreIds must not be null.
     */
    public static String getGenreNamesFromIds(HashMap<String, String> genresMap, String movieGenreIds)
    {
        String[] movieGenreIdArray = movieGenreIds.split(",");
        String movieGenres = "";
        for (String genreId : movieGenreIdArray)
        {
            if (!genreId.equals("") && genresMap.containsKey(genreId))
            {
                if (!movieGenres.equals(""))
                {
                    movieGenres += ", ";
                }
                movieGenres += genresMap.get(genreId);
            }
        }
        return movieGenres;
    }

    /**
     * Replaces all regions, cinemas and closest_cinemas rows with the contents of cinemaList. The
     * three tables are emptied first, then each region and all its cinemas and nearest cinemas are
     * written in their own transaction. The returned count covers regions only; cinema rows are
     * not counted.
     */
    public int insertRegions(SkCinemaList cinemaList)
    {
        long rowId = -1;
        int rowsAdded = 0;
        try
        {
            openDb();
            this.db.setLockingEnabled(false);
            this.db.execSQL("DELETE FROM " + TABLE_REGIONS);
            // VACUUM cannot run inside a transaction, so the deletes and vacuums all finish before
            // any beginTransaction below.
            this.db.execSQL("VACUUM");
            this.db.execSQL("DELETE FROM " + TABLE_CINEMAS);
            this.db.execSQL("VACUUM");
            this.db.execSQL("DELETE FROM " + TABLE_CLOSEST_CINEMAS);
            this.db.execSQL("VACUUM");
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(this.db, TABLE_REGIONS);
            final int field_id = ih.getColumnIndex(FIELD_ID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            List<SkRegion> regions = cinemaList.getRegions();
            for (SkRegion skRegion : regions)
            {
                // One transaction per region: if the region row or any step for its cinemas
                // throws, only that region's rows roll back and the loop moves on to the next
                // region.
                this.db.beginTransaction();
                ih.prepareForInsert();
                ih.bind(field_id, skRegion.getId());
                ih.bind(field_name, skRegion.getName());
                try
                {
                    rowId = ih.execute();
                    if (rowId != -1)
                    {
                        ++rowsAdded;
                        List<SkCinema> skCinemas = skRegion.getCinemas();
                        // insertCinemas writes through this.db inside the transaction opened
                        // above; its row count is not used here.
                        insertCinemas(skCinemas, skRegion.getId());
                        // The transaction is marked successful only when the region row went in;
                        // otherwise endTransaction in finally rolls back anything written for it.
                        this.db.setTransactionSuccessful();
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    this.db.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Runs even after an error, so the locking disabled at the start is always switched
            // back on for later users of this handle.
            this.db.setLockingEnabled(true);
        }
        return rowsAdded;
    }

    /**
     * Inserts the cinemas of one region through this.db, which insertRegions has already opened
     * and put inside a transaction. Each row gets the region id, and the feed's type code is
     * turned into a display name. A row whose insert throws is skipped; an error outside that
     * inner try ends the loop for the rest of this region.
     */
    private int insertCinemas(List<SkCinema> skCinemas, String regionId)
    {
        long rowId = -1;
        int rowsAdded = 0;

        DatabaseUtils.InsertHelper ih;
        try
        {
            ih = new DatabaseUtils.InsertHelper(this.db, TABLE_CINEMAS);
            final int field_id = ih.getColumnIndex(FIELD_ID);
            final int field_uid = ih.getColumnIndex(FIELD_UID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            final int field_region_id = ih.getColumnIndex(FIELD_REGION_ID);
            final int field_type_name = ih.getColumnIndex(FIELD_TYPE_NAME);
            final int field_address = ih.getColumnIndex(FIELD_ADDRESS);
            final int field_gps_lat = ih.getColumnIndex(FIELD_GPS_LAT);
            final int field_gps_lon = ih.getColumnIndex(FIELD_GPS_LON);
            final int field_type = ih.getColumnIndex(FIELD_TYPE);
            final int field_super_cool_printer = ih.getColumnIndex(FIELD_SUPER_COOL_PRINTER);

            for (SkCinema cinema : skCinemas)
            {
                ih.prepareForInsert();
                String type = cinema.getType();
                String typeName = "";
                ih.bind(field_region_id, regionId);
                ih.bind(field_id, cinema.getId());
                ih.bind(field_uid, cinema.getUid());
                ih.bind(field_name, cinema.getName());
                ih.bind(field_type, cinema.getType());
                ih.bind(field_address, cinema.getAddress());
                ih.bind(field_gps_lat, cinema.getGpsLat());
                ih.bind(field_gps_lon, cinema.getGpsLon());
                ih.bind(field_super_cool_printer, cinema.getSuperCoolPrinter());
                // Type codes "1", "2" and "3" map to Classic, Junction and Nouveau; any other code
                // stores an empty type_name. The code must be non-null, because equals runs
                // outside the per-row try.
                if (type.equals("1"))
                {
                    typeName = "Classic";
                }
                else if (type.equals("2"))
                {
                    typeName = "Junction";
                }
                else if (type.equals("3"))
                {
                    typeName = "Nouveau";
                }
                ih.bind(field_type_name, typeName);
                try
                {
                    rowId = ih.execute();
                    if (rowId != -1)
                    {
                        ++rowsAdded;
                        // Nearest cinemas are written only after their parent cinema row
                        // succeeded, in the same transaction, so they roll back with the region.
                        if (cinema.hasNearestCinemas() == true)
                        {
                            List<SkNearestCinema> nearestCinemas = cinema.getNearestCinemas();
                            rowsAdded = insertNearestCinemas(nearestCinemas, cinema.getId());
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
        return rowsAdded;
    }

    /**
     * Stores the cinemas listed as nearest to one cinema. parent_id holds the cinema they were
     * listed under, and cinema_id holds the neighbouring cinema's own id. No _id is bound, so
     * SQLite gives each row a new rowid. The type codes map to names the same way as in
     * insertCinemas, and rows that fail to insert are skipped.
     */
    private int insertNearestCinemas(List<SkNearestCinema> nearestCinemas, String cinemaId)
    {
        long rowId = -1;
        int rowsAdded = 0;

        DatabaseUtils.InsertHelper ih;
        try
        {
            ih = new DatabaseUtils.InsertHelper(this.db, TABLE_CLOSEST_CINEMAS);
            final int field_cinema_id = ih.getColumnIndex(FIELD_CINEMA_ID);
            final int field_parent_id = ih.getColumnIndex(FIELD_PARENT_ID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            final int field_type_name = ih.getColumnIndex(FIELD_TYPE_NAME);
            final int field_distance = ih.getColumnIndex(FIELD_DISTANCE);
            final int field_type = ih.getColumnIndex(FIELD_TYPE);

            for (SkNearestCinema cinema : nearestCinemas)
            {
                ih.prepareForInsert();
                String type = cinema.getType();
                String typeName = "";
                ih.bind(field_parent_id, cinemaId);
                ih.bind(field_cinema_id, cinema.getId());
                ih.bind(field_name, cinema.getName());
                ih.bind(field_distance, cinema.getDistance());
                ih.bind(field_type, cinema.getType());
                if (type.equals("1"))
                {
                    typeName = "Classic";
                }
                else if (type.equals("2"))
                {
                    typeName = "Junction";
                }
                else if (type.equals("3"))
                {
                    typeName = "Nouveau";
                }
                ih.bind(field_type_name, typeName);
                try
                {
                    rowId = ih.execute();
                    if (rowId != -1)
                    {
                        ++rowsAdded;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
        return rowsAdded;
    }

    /**
     * Replaces the genres table. Delete and VACUUM run before the transaction opens, because
     * VACUUM cannot run inside one. All rows are then written in a single transaction. A row that
     * fails is skipped and not counted, and the rest are still committed; the return value is the
     * number of rows stored.
     */
    public int insertGenres(List<SkGenre> skGenres)
    {
        long rowId = -1;
        int rowsAdded = 0;
        try
        {
            openDb();
            this.db.setLockingEnabled(false);
            this.db.execSQL("DELETE FROM " + TABLE_GENRES);
            this.db.execSQL("VACUUM");
            this.db.beginTransaction();
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(this.db, TABLE_GENRES);
            final int field_id = ih.getColumnIndex(FIELD_ID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            for (SkGenre skGenre : skGenres)
            {
                ih.prepareForInsert();
                ih.bind(field_id, skGenre.getId());
                ih.bind(field_name, skGenre.getName());
                try
                {
                    rowId = ih.execute();
                    if (rowId != -1)
                    {
                        ++rowsAdded;
                    }
                }
                catch (Exception e)
                {
                }
            }
            this.db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally
        {
            this.db.endTransaction();
            this.db.setLockingEnabled(true);
        }
        return rowsAdded;
    }

    /**
     * Replaces the times table with one row per date and movie, holding the cinemas that show that
     * movie on that date. The dates are used as yyyyMMdd numbers by purgePastTimes and
     * insertBooking. All inserts share one transaction that commits even if single rows fail.
     */
    public int insertTimes(List<SkTime> skTimes)
    {
        long rowId = -1;
        int rowsAdded = 0;
        try
        {
            openDb();
            this.db.setLockingEnabled(false);
            this.db.execSQL("DELETE FROM " + TABLE_TIMES);
            this.db.execSQL("VACUUM");
            this.db.beginTransaction();
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(this.db, TABLE_TIMES);
            final int field_date = ih.getColumnIndex(FIELD_DATE);
            final int field_movie_id = ih.getColumnIndex(FIELD_MOVIE_ID);
            final int field_cinema_ids = ih.getColumnIndex(FIELD_CINEMA_IDS);

            for (SkTime skTime : skTimes)
            {
                // The table was already emptied above, so this only matters when two SkTime
                // entries share a date: the later entry's delete removes the rows written for the
                // earlier one, and the later entry wins.
                this.db.execSQL(String.format("DELETE FROM %s WHERE %s = ?", TABLE_TIMES, FIELD_DATE),
                        new Object[] { skTime.getDate() });
                HashMap<String, String> movieCinemas = skTime.getMovieCinemas();
                for (Map.Entry<String, String> entry : movieCinemas.entrySet())
                {
                    String movieId = entry.getKey();
                    String cinemaIds = entry.getValue();
                    ih.prepareForInsert();
                    ih.bind(field_date, skTime.getDate());
                    ih.bind(field_movie_id, movieId);
                    // Wrapping the list as ",1,3," lets getMovies match one cinema with LIKE
                    // '%,3,%' and lets GROUP_CONCAT output be split back into ids.
                    ih.bind(field_cinema_ids, "," + cinemaIds + ",");

                    try
                    {
                        rowId = ih.execute();
                        if (rowId != -1)
                        {
                            ++rowsAdded;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            this.db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally
        {
            this.db.endTransaction();
            this.db.setLockingEnabled(true);
        }
        return rowsAdded;
    }

    /**
     * Saves a completed booking and its seat and discount lines in one transaction, so either all
     * rows are stored or none are. The header is built from static SkApplication state (session
     * id, cinema, movie, payment type, chosen date and show time) plus the basket totals. Returns
     * false if the header insert or anything after it fails.
     */
    public boolean insertBooking(BapiBasket bapiBasket)
    {
        long rowId = -1;
        boolean success = true;
        try
        {
            openDb();
            this.db.setLockingEnabled(false);
            this.db.beginTransaction();
            DatabaseUtils.InsertHelper ih;

            ih = new DatabaseUtils.InsertHelper(this.db, TABLE_BOOKINGS);
            final int field_reference = ih.getColumnIndex(FIELD_REFERENCE);
            final int field_date = ih.getColumnIndex(FIELD_DATE);
            final int field_cinema_id = ih.getColumnIndex(FIELD_CINEMA_ID);
            final int field_cinema_name = ih.getColumnIndex(FIELD_CINEMA_NAME);
            final int field_movie_id = ih.getColumnIndex(FIELD_MOVIE_ID);
            final int field_movie_name = ih.getColumnIndex(FIELD_MOVIE_NAME);
            final int field_seats = ih.getColumnIndex(FIELD_SEATS);
            final int field_booking_fee = ih.getColumnIndex(FIELD_BOOKING_FEE);
            final int field_discount = ih.getColumnIndex(FIELD_DISCOUNT);
            final int field_total = ih.getColumnIndex(FIELD_TOTAL);
            final int field_payment_type = ih.getColumnIndex(FIELD_PAYMENT_TYPE);
            final int field_created = ih.getColumnIndex(FIELD_CREATED);

            SimpleDateFormat sdfBookingParams = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            SimpleDateFormat sdfMySQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String strDate = "";
            Date dateDate;
            try
            {
                // timeId holds the show date as yyyyMMdd and performanceShowTime holds HH:mm.
                // Adding ":00" lets them parse together and be rewritten as "yyyy-MM-dd HH:mm:ss".
                // If parsing fails, the booking is still stored with an empty date.
                dateDate = sdfBookingParams.parse(SkApplication.timeId + " " + SkApplication.performanceShowTime + ":00");
                strDate = sdfMySQL.format(dateDate);
            }
            catch (Exception e)
            {
            }

            ih.prepareForInsert();
            ih.bind(field_reference, SkApplication.bapiSessionId);
            ih.bind(field_date, strDate);
            ih.bind(field_cinema_id, SkApplication.cinemaId);
            ih.bind(field_cinema_name, SkApplication.cinemaName);
            ih.bind(field_movie_id, SkApplication.movieId);
            ih.bind(field_movie_name, SkApplication.movieName);
            ih.bind(field_seats, bapiBasket.getNumTickets());
            ih.bind(field_booking_fee, bapiBasket.getBookingfee());
            ih.bind(field_discount, bapiBasket.getDiscount());
            ih.bind(field_total, bapiBasket.getTotal());
            ih.bind(field_payment_type, SkApplication.paymentType);
            Date DateNow = new Date();
            // created records the device clock when the booking is saved, not the show time.
            ih.bind(field_created, sdfMySQL.format(DateNow));

            try
            {
                rowId = ih.execute();
                // If execute throws, rowId stays -1, and the check below then marks the booking as
                // failed.
                success = rowId != -1;
            }
            catch (Exception e)
            {
            }

            if (rowId == -1)
            {
                success = false;
                // inserting the booking failed, so don't bother inserting items
            }
            else
            {
                // Item rows point at the new booking through booking_id = rowId. Their execute
                // results are not checked; only an exception makes the outer catch set success to
                // false and roll everything back.
                ih = new DatabaseUtils.InsertHelper(this.db, TABLE_BOOKING_ITEMS);
                final int item_booking_id = ih.getColumnIndex(FIELD_BOOKING_ID);
                final int item_item_type = ih.getColumnIndex(FIELD_ITEM_TYPE);
                final int item_name = ih.getColumnIndex(FIELD_NAME);
                final int item_total = ih.getColumnIndex(FIELD_TOTAL);

                String itemType = ITEM_TYPE_SEAT;
                // insert seats
                HashMap<String, String> seatsBooked = bapiBasket.getSeatsBooked();
                Iterator<Map.Entry<String, String>> iter = seatsBooked.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, String> map = iter.next();
                    ih.prepareForInsert();
                    String seatName = map.getKey();
                    String seatsSaveName;
                    // Seat keys starting with "Card" are stored as "Unreserved Seat"; any other
                    // key such as "F12" becomes "Seat F12". Each row's total is the basket's value
                    // for that seat.
                    if (seatName.matches("Card.*"))
                    {
                        seatsSaveName = "Unreserved Seat";
                    }
                    else
                    {
                        seatsSaveName = "Seat " + seatName;
                    }

                    ih.bind(item_booking_id, rowId);
                    ih.bind(item_item_type, itemType);
                    ih.bind(item_name, seatsSaveName);
                    ih.bind(item_total, map.getValue());
                    ih.execute();
                }

                // insert discounts
                HashMap<String, String> discountsAdded = bapiBasket.getDiscountCards();
                itemType = ITEM_TYPE_DISCOUNT;
                iter = discountsAdded.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, String> map = iter.next();
                    ih.prepareForInsert();
                    String cardName = map.getKey();
                    // Only the second word of a multi-word card name is kept, so "Student
                    // Discount" is stored as "Discount" and "A B C" as "B"; a one-word name is
                    // stored unchanged.
                    String[] splitCardName = cardName.split(" ");
                    // keep only the part after the first space, if there is one
                    if (splitCardName.length > 1)
                    {
                        cardName = splitCardName[1];
                    }

                    ih.bind(item_booking_id, rowId);
                    ih.bind(item_item_type, itemType);
                    ih.bind(item_name, cardName);
                    ih.bind(item_total, map.getValue());
                    ih.execute();
                }
            }
            // Without this mark, endTransaction in finally rolls back the header and every item
            // row together.
            if (success)
            {
                this.db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            success = false;
        }
        finally
        {
            this.db.endTransaction();
            this.db.setLockingEnabled(true);
        }
        return success;
    }

    /**
     * Deletes show dates before today. Today is formatted as yyyyMMdd in the device's default time
     * zone and written unquoted, so it compares as a number, and numbers in that form sort in date
     * order. Rows for today are kept.
     */
    public void purgePastTimes()
    {
        openDb();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        Date DateNow = new Date();
        String strDate = sdfDate.format(DateNow);
        String Query = String.format("DELETE FROM %s WHERE %s < %s", TABLE_TIMES, FIELD_DATE, strDate);
        this.db.execSQL(Query);
    }

    /**
     * Replaces the movies table in one transaction after an untransacted delete and VACUUM. Each
     * movie's fields, genre list, image addresses and trailer fields are bound, and rows that fail
     * are skipped and not counted. The transaction commits even when some rows failed.
     */
    public int insertMovies(List<SkMovie> skMovies)
    {
        long rowId = -1;
        int rowsAdded = 0;
        try
        {
            openDb();
            this.db.setLockingEnabled(false);
            this.db.execSQL("DELETE FROM " + TABLE_MOVIES);
            this.db.execSQL("VACUUM");
            this.db.beginTransaction();
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(this.db, TABLE_MOVIES);
            final int field_id = ih.getColumnIndex(FIELD_ID);
            final int field_name = ih.getColumnIndex(FIELD_NAME);
            final int field_body = ih.getColumnIndex(FIELD_BODY);
            final int field_running_time = ih.getColumnIndex(FIELD_RUNNING_TIME);
            final int field_release_date = ih.getColumnIndex(FIELD_RELEASE_DATE);
            final int field_release_num = ih.getColumnIndex(FIELD_RELEASE_NUM);
            final int field_coming_soon = ih.getColumnIndex(FIELD_COMING_SOON);
            final int field_restriction = ih.getColumnIndex(FIELD_RESTRICTION);
            final int field_restriction_reason = ih.getColumnIndex(FIELD_RESTRICTION_REASON);
            final int field_nouveau = ih.getColumnIndex(FIELD_NOUVEAU);
            final int field_performance_count = ih.getColumnIndex(FIELD_PERFORMANCE_COUNT);
            final int field_weight_count = ih.getColumnIndex(FIELD_WEIGHT_COUNT);
            final int field_actors = ih.getColumnIndex(FIELD_ACTORS);
            final int field_directors = ih.getColumnIndex(FIELD_DIRECTORS);
            final int field_producers = ih.getColumnIndex(FIELD_PRODUCERS);
            final int field_genre_ids = ih.getColumnIndex(FIELD_GENRE_IDS);
            final int field_small_image = ih.getColumnIndex(FIELD_SMALL_IMAGE);
            final int field_medium_image = ih.getColumnIndex(FIELD_MEDIUM_IMAGE);
            final int field_large_image = ih.getColumnIndex(FIELD_LARGE_IMAGE);
            final int field_hi_480 = ih.getColumnIndex(FIELD_HI_480);
            final int field_lo_480 = ih.getColumnIndex(FIELD_LO_480);
            final int field_hi_320 = ih.getColumnIndex(FIELD_HI_320);
            final int field_lo_320 = ih.getColumnIndex(FIELD_LO_320);
            final int field_hi_480_size = ih.getColumnIndex(FIELD_HI_480_SIZE);
            final int field_lo_480_size = ih.getColumnIndex(FIELD_LO_480_SIZE);
            final int field_hi_320_size = ih.getColumnIndex(FIELD_HI_320_SIZE);
            final int field_lo_320_size = ih.getColumnIndex(FIELD_LO_320_SIZE);
            final int field_prestige_cinema_ids = ih.getColumnIndex(FIELD_CINEMA_PRESTIGE_IDS);

            for (SkMovie skMovie : skMovies)
            {
                // Both elements are optional in the feed; a missing one is stored as empty fields.
                SkMovieTrailer movieTrailer = skMovie.getMovieTrailer() != null ? skMovie.getMovieTrailer() : new SkMovieTrailer();
                SkMovieImage movieImage = skMovie.getMovieImages() != null ? skMovie.getMovieImages() : new SkMovieImage();
                ih.prepareForInsert();
                ih.bind(field_id, skMovie.getId());
                ih.bind(field_name, skMovie.getName());
                ih.bind(field_body, skMovie.getBody());
                ih.bind(field_running_time, skMovie.getRunningTime());
                ih.bind(field_release_date, skMovie.getReleaseDate());
                ih.bind(field_release_num, skMovie.getReleaseNum());
                ih.bind(field_coming_soon, skMovie.getComingSoon());
                ih.bind(field_restriction, skMovie.getRestriction());
                ih.bind(field_restriction_reason, skMovie.getRestrictionReason());
                ih.bind(field_nouveau, skMovie.getNouveau());
                ih.bind(field_performance_count, skMovie.getPerformanceCount());
                ih.bind(field_weight_count, skMovie.getWeightCount());
                ih.bind(field_actors, skMovie.getActors());
                ih.bind(field_directors, skMovie.getDirectors());
                ih.bind(field_producers, skMovie.getProducers());
                ih.bind(field_prestige_cinema_ids, skMovie.getCinemaPrestigeIds());
                // Genre ids are wrapped in commas for the LIKE filter in getMovies. A movie with
                // no genre list stores "" and is left out whenever a genre filter is active.
                if (skMovie.getGenreIds() == null)
                {
                    ih.bind(field_genre_ids, "");
                }
                else
                {
                    ih.bind(field_genre_ids, "," + skMovie.getGenreIds() + ",");
                }

                String small = movieImage.getSmall();
                String medium = movieImage.getMedium();
                String large = movieImage.getLarge();

                // An image path that is null, blank or the literal "null" is stored as ""; any
                // other path gets IMAGE_BASE_URL in front, e.g. "poster.jpg" becomes
                // IMAGE_BASE_URL + "poster.jpg". The trim is used only for the test, so the stored
                // path keeps its original spacing.
                if (small != null)
                {
                    if (!small.trim().equals("") && !small.trim().equals("null"))
                    {
                        small = IMAGE_BASE_URL + small;
                    }
                    else
                    {
                        small = "";
                    }
                }
                else
                {
                    small = "";
                }

                if (medium != null)
                {
                    if (!medium.trim().equals("") && !medium.trim().equals("null"))
                    {
                        medium = IMAGE_BASE_URL + medium;
                    }
                    else
                    {
                        medium = "";
                    }
                }
                else
                {
                    medium = "";
                }

                if (large != null)
                {
                    if (!large.trim().equals("") && !large.trim().equals("null"))
                    {
                        large = IMAGE_BASE_URL + large;
                    }
                    else
                    {
                        large = "";
                    }
                }
                else
                {
                    large = "";
                }

                ih.bind(field_small_image, small);
                ih.bind(field_medium_image, medium);
                ih.bind(field_large_image, large);
                ih.bind(field_hi_480, movieTrailer.getHi480());
                ih.bind(field_lo_480, movieTrailer.getLo480());
                ih.bind(field_hi_320, movieTrailer.getHi320());
                ih.bind(field_lo_320, movieTrailer.getLo320());
                ih.bind(field_hi_480_size, movieTrailer.getHi480Size());
                ih.bind(field_lo_480_size, movieTrailer.getLo480Size());
                ih.bind(field_hi_320_size, movieTrailer.getHi320Size());
                ih.bind(field_lo_320_size, movieTrailer.getLo320Size());

                try
                {
                    rowId = ih.execute();
                    if (rowId != -1)
                    {
                        ++rowsAdded;
                    }
                }
                catch (Exception e)
                {
                }
            }
            this.db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        }
        finally
        {
            this.db.endTransaction();
            this.db.setLockingEnabled(true);
        }
        return rowsAdded;
    }

    /**
     * Runs a structured query on this adapter's handle and closes the handle in finally before
     * returning. getCount makes the cursor execute its query while the handle is still open. Any
     * exception, including one from opening, gives null instead of a cursor.
     */
    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor c = null;
        try
        {
            openDb();
            c = this.db.query(table, projection, selection, selectionArgs, null, // groupBy
                    null, // having
                    sortOrder);
            c.getCount();
        }
        catch (Exception e)
        {
            c = null;
        }
        finally
        {
            closeDb();
        }
        return c;
    }

    /**
     * Same open, run and close pattern as query. An error from getCount is only printed and the
     * cursor is still returned. An error from openDb or the query itself reaches the caller, after
     * finally has closed the handle.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        Cursor c = null;
        try
        {
            openDb();
            c = this.db.rawQuery(sql, selectionArgs);
            try
            {
                c.getCount();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            closeDb();
        }
        return c;
    }

    /**
     * Cursor factory handed to DatabaseHelper; it returns a plain SQLiteCursor for every query on
     * databases opened through that helper.
     */
    private static class SQLiteCursorFactory implements SQLiteDatabase.CursorFactory
    {
        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query)
        {
            return new SQLiteCursor(db, masterQuery, editTable, query);
        }
    }

    /**
     * Opens the database file named by DB_NAME at version DB_VERSION, using the cursor factory
     * above. Any table the file lacks is created only when the file is first made.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        Context context;

        DatabaseHelper(Context context)
        {
            super(context, DB_NAME, new SQLiteCursorFactory(), DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Calls SkApplication.cleanHashCache with the helper's context each time the schema is
            // created, and onUpgrade makes the same call.
            SkApplication.cleanHashCache(this.context);

            // bookings and booking_items use AUTOINCREMENT ids, because the app makes these rows
            // itself and no id is bound on insert. These two statements are not wrapped in try, so
            // a failure here stops the whole creation.
            String table = String
                    .format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT )",
                            new Object[] { TABLE_BOOKINGS, FIELD_ID, FIELD_REFERENCE, FIELD_CINEMA_ID,
                                    FIELD_CINEMA_NAME, FIELD_MOVIE_ID, FIELD_MOVIE_NAME, FIELD_SEATS, FIELD_DATE,
                                    FIELD_BOOKING_FEE, FIELD_DISCOUNT, FIELD_TOTAL, FIELD_PAYMENT_TYPE, FIELD_CREATED });
            db.execSQL(table);

            table = String
                    .format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
                            new Object[] { TABLE_BOOKING_ITEMS, FIELD_ID, FIELD_BOOKING_ID, FIELD_ITEM_TYPE,
                                    FIELD_NAME, FIELD_TOTAL });
            db.execSQL(table);

            // Each feed table is created in its own try, so one failing statement does not stop
            // the remaining tables from being created.
            try
            {
                // movies, genres, regions and cinemas use plain INTEGER PRIMARY KEY, because the
                // insert methods bind the feed's own ids as _id.
                table = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER,"
                                + "%s TEXT, %s TEXT, %s INTEGER,%s INTEGER,%s INTEGER,%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, "
                                + "%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT )",
                        new Object[] { TABLE_MOVIES, FIELD_ID, FIELD_NAME, FIELD_BODY, FIELD_RUNNING_TIME,
                                FIELD_RELEASE_DATE, FIELD_RELEASE_NUM, FIELD_COMING_SOON, FIELD_RESTRICTION,
                                FIELD_RESTRICTION_REASON, FIELD_NOUVEAU, FIELD_PERFORMANCE_COUNT, FIELD_WEIGHT_COUNT,
                                FIELD_SMALL_IMAGE, FIELD_MEDIUM_IMAGE, FIELD_LARGE_IMAGE, FIELD_HI_480, FIELD_LO_480,
                                FIELD_HI_320, FIELD_LO_320, FIELD_HI_480_SIZE, FIELD_LO_480_SIZE, FIELD_HI_320_SIZE,
                                FIELD_LO_320_SIZE, FIELD_ACTORS, FIELD_DIRECTORS, FIELD_PRODUCERS, FIELD_GENRE_IDS,
                                FIELD_CINEMA_PRESTIGE_IDS });
                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }

            try
            {
                table = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT );", new Object[] {
                        TABLE_GENRES, FIELD_ID, FIELD_NAME });
                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }

            try
            {
                table = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT );", new Object[] {
                        TABLE_REGIONS, FIELD_ID, FIELD_NAME });
                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }

            try
            {
                table = String
                        .format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INT, %s INT);",
                                new Object[] { TABLE_CINEMAS, FIELD_ID, FIELD_UID, FIELD_NAME, FIELD_REGION_ID,
                                        FIELD_TYPE_NAME, FIELD_ADDRESS, FIELD_GPS_LAT, FIELD_GPS_LON, FIELD_TYPE,
                                        FIELD_SUPER_COOL_PRINTER });
                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }

            // closest cinemas
            try
            {
                // closest_cinemas and times never have _id bound on insert, so SQLite assigns the
                // rowid. For closest_cinemas, cinema_id and parent_id hold the feed ids.
                table = String
                        .format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s REAL, %s INTEGER, %s TEXT, %s INTEGER);",
                                new Object[] { TABLE_CLOSEST_CINEMAS, FIELD_ID, FIELD_CINEMA_ID, FIELD_NAME,
                                        FIELD_DISTANCE, FIELD_TYPE, FIELD_TYPE_NAME, FIELD_PARENT_ID });
                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }

            // times
            try
            {
                // date is INTEGER, so yyyyMMdd values compare numerically in purgePastTimes and in
                // the date filter of getMovies.
                table = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s TEXT);",
                        new Object[] { TABLE_TIMES, FIELD_ID, FIELD_DATE, FIELD_MOVIE_ID, FIELD_CINEMA_IDS });

                db.execSQL(table);
            }
            catch (SQLException ex)
            {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // No table is changed on upgrade. Existing tables keep their layout, and columns added
            // to onCreate never reach databases that already exist.
            SkApplication.cleanHashCache(this.context);
        }
    }

    /**
     * Title-cases the first character of each whitespace-separated word and lower-cases the rest,
     * keeping whitespace as it is: "hELLO  wORLD" becomes "Hello  World". An empty string returns
     * ""; str must not be null.
     */
    public static String capitalize(String str)
    {
        int strLen = str.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++)
        {
            char ch = str.charAt(i);

            if (Character.isWhitespace(ch))
            {
                buffer.append(ch);
                // Any whitespace character, tabs and newlines included, starts a new word, so the
                // next non-space character is capitalized.
                capitalizeNext = true;
            }
            else if (capitalizeNext)
            {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            }
            else
            {
                buffer.append(Character.toLowerCase(ch));
            }
        }
        return buffer.toString();
    }

    /**
     * Formats a byte count with one decimal and a unit prefix, using powers of 1000 when si is
     * true and 1024 otherwise. Values below the unit, including negative ones, come back as plain
     * bytes, e.g. "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the largest power of the unit not above bytes. For 1536 with si false,
        // log(1536)/log(1024) is about 1.06, so exp = 1; the prefix is 'K' and 1536/1024 gives
        // "1.5 KB". With si true, the prefix is 'k' and the result is "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Prefixes run from index 0 for exp 1 up to 'E' for exp 6; even Long.MAX_VALUE gives exp 6
        // for either unit, so the index stays in range.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        // String.format uses the default locale, so some devices show a comma as the decimal
        // separator, e.g. "1,5 KB".
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
