/*
 * Wraps a remote profile service reached over HTTPS. Each public operation builds a list of
 * name/value pairs, and callProfiler joins them into a query string, passes it through
 * SkEncrypter, fetches the URL via MyHttpGet and parses the XML reply with dom4j; the caller then
 * reads a result, profile_id, profile or sections node. Failures at any step are swallowed and
 * become a default return (0, false, null or an empty list), not an exception. Login state lives
 * in the static SkApplication.profileId and SkApplication.profileSessionId: addProfile and
 * loginProfileId write them, and the update and section calls read them. Cinema options are cached
 * in profileOptionCinemas and reused when preference sections are submitted.
 */
package com.jalledex.app.feeds;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalledex.app.SkApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Each instance owns its own MyHttpGet and cinema cache, so a new parser fetches the cinema list
 * again the first time options are submitted through it.
 */
public class ProfileParser {

    private final String TAG = this.getClass().getSimpleName();
    private static final boolean DEBUG = false;
    InputStream rssInputStream;
    MyHttpGet mHttpGet;
    private Context context;

    // 0 - 9
    // A - Z (upper)
    // a - z (lower)
    // . (period)
    // _ (under score)
    // % (percentage)
    // + (plus)
    // - (minus)
    public static final Pattern PATTERN_VALIDATE_EMAIL = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    // Cellphone numbers in local or international form
    public static final Pattern PATTERN_VALIDATE_CELLPHONE = Pattern
            .compile("^(((0[87][12346789])|(\\d{2}))((\\d{7})|( |-)((\\d{3}))( |-)(\\d{4})|( |-)(\\d{7})))|(\\d{10})|(\\d{11})|(\\d{12})|(\\d{13})$");

    /**
     * Cache of every cinema option across all cinema sections, sorted by name, without the "None"
     * entry. getProfileCinemas fills it, and both options-submission methods read it.
     */
    List<SkProfileOption> profileOptionCinemas = null;

    /**
     * The comparator is stateless, so a single shared instance serves every sort.
     */
    private static final SkProfileOptionComparator comparator = new SkProfileOptionComparator();

    public ProfileParser(Context context) {
        this.context = context;
        mHttpGet = new MyHttpGet();
    }

    /**
     * Builds "method=<method>&name=value&..." in the order the pairs were given, encrypts that
     * string and sends it as the single params query argument. Returns the parsed reply, or null
     * if fetching or parsing fails; callers then hit a NullPointerException on the null document,
     * which their own catch blocks turn into a default result.
     */
    public Document callProfiler(String method, List<NameValuePair> pairs) {
        String params = "method=" + method;
        for (NameValuePair pair : pairs) {
            // Pairs whose name is null or empty are dropped without error; their values are never
            // sent.
            if (pair.getName() != null && !pair.getName().equals("")) {
                // Only the value is URI-encoded. Names are written as given, so they must already
                // be safe in a query string.
                params += "&" + pair.getName() + "=" + Uri.encode(pair.getValue());
            }
        }
        String encryptedParams;
        String REQUEST_URI = "https://www.profiles.example/profile/script_newsite.php?params=%s";
        String strUrl;
        Document document = null;
        SkEncrypter encrypter = new SkEncrypter();
        encryptedParams = encrypter.encrypt(params);
        // The encrypted string goes into the %s slot as is, with no further URL encoding at this
        // step.
        strUrl = String.format(REQUEST_URI, encryptedParams);
        SAXReader reader = new SAXReader();
        InputStream is;
        // getUrl returns null instead of throwing, so a network failure shows up here as a failing
        // read, and the caught exception leaves document null.
        try {
            is = getUrl(strUrl);
            document = reader.read(is);
        } catch (Exception e) {
        }
        return document;
    }

    /**
     * Registers a new profile and returns its id, or 0 when the call fails, the reply has no
     * profile_id node, the text is not an integer, or the id is not positive. Address and
     * telephone fields are always sent empty.
     */
    public int addProfile(boolean receiveInfo, String firstName, String lastName, String email, String gender, String birthday, String cellphone) {
        String pseudoPostalCode = "";
        String pseudoAddress4 = "";
        String pseudoAddress3 = "";
        String pseudoAddress2 = "";
        String pseudoAddress1 = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("receive_info", receiveInfo ? "1" : "0"));
        params.add(new BasicNameValuePair("first_name", firstName));
        params.add(new BasicNameValuePair("last_name", lastName));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("gender", gender));
        params.add(new BasicNameValuePair("birthdate", birthday));
        params.add(new BasicNameValuePair("cellphone", cellphone));
        params.add(new BasicNameValuePair("postal_code", pseudoPostalCode));
        params.add(new BasicNameValuePair("postal_address_4", pseudoAddress4));
        params.add(new BasicNameValuePair("postal_address_3", pseudoAddress3));
        params.add(new BasicNameValuePair("postal_address_2", pseudoAddress2));
        params.add(new BasicNameValuePair("postal_address_1", pseudoAddress1));
        params.add(new BasicNameValuePair("residental_code", ""));
        params.add(new BasicNameValuePair("residental_address_4", ""));
        params.add(new BasicNameValuePair("residental_address_3", ""));
        params.add(new BasicNameValuePair("residental_address_2", ""));
        params.add(new BasicNameValuePair("residental_address_1", ""));
        params.add(new BasicNameValuePair("telephone_work", ""));
        params.add(new BasicNameValuePair("telephone_home", ""));
        params.add(new BasicNameValuePair("email", email));
        int profileId = 0;
        String strProfileId = "";
        try {
            Document document = callProfiler("add_profile", params);
            // If document is null or the node is missing, this throws, and the catch leaves
            // profileId at 0.
            strProfileId = document.selectSingleNode("//profile_id").getText();
            // The parsed value is stored globally before the positive check, so a reply of "0" or
            // a negative number still overwrites SkApplication.profileId even though 0 is
            // returned.
            SkApplication.profileId = Integer.parseInt(strProfileId);
            if (SkApplication.profileId > 0) {
                profileId = SkApplication.profileId;
            }
        } catch (Exception e) {
        }
        return profileId;
    }

    /**
     * Sends the same field set as addProfile to update_profile, adding the stored profile id and
     * session so the service knows which profile to change. Returns true only when the result node
     * text is exactly "1".
     */
    public boolean editProfile(boolean receiveInfo, String firstName, String lastName, String email, String gender, String birthday, String cellphone) {
        String pseudoPostalCode = "";
        String pseudoAddress4 = "";
        String pseudoAddress3 = "";
        String pseudoAddress2 = "";
        String pseudoAddress1 = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("receive_info", receiveInfo ? "1" : "0"));
        params.add(new BasicNameValuePair("first_name", firstName));
        params.add(new BasicNameValuePair("last_name", lastName));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("gender", gender));
        params.add(new BasicNameValuePair("birthdate", birthday));
        params.add(new BasicNameValuePair("cellphone", cellphone));
        params.add(new BasicNameValuePair("postal_code", pseudoPostalCode));
        params.add(new BasicNameValuePair("postal_address_4", pseudoAddress4));
        params.add(new BasicNameValuePair("postal_address_3", pseudoAddress3));
        params.add(new BasicNameValuePair("postal_address_2", pseudoAddress2));
        params.add(new BasicNameValuePair("postal_address_1", pseudoAddress1));
        params.add(new BasicNameValuePair("residental_code", ""));
        params.add(new BasicNameValuePair("residental_address_4", ""));
        params.add(new BasicNameValuePair("residental_address_3", ""));
        params.add(new BasicNameValuePair("residental_address_2", ""));
        params.add(new BasicNameValuePair("residental_address_1", ""));
        params.add(new BasicNameValuePair("telephone_work", ""));
        params.add(new BasicNameValuePair("telephone_home", ""));
        params.add(new BasicNameValuePair("email", email));
        // Uses the global login state, not a parameter, so the profile edited is whichever one
        // addProfile or loginProfileId last recorded.
        params.add(new BasicNameValuePair("id", Integer.toString(SkApplication.profileId)));
        params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
        boolean bResult = false;
        String strResult = "";
        try {
            Document document = callProfiler("update_profile", params);
            strResult = document.selectSingleNode("//result").getText();
            // Unlike the options and email calls, the text is not trimmed here, so a reply of " 1"
            // counts as failure.
            bResult = "1".equals(strResult);
        } catch (Exception e) {
        }
        return bResult;
    }

    /**
     * Builds three comma-separated lists for update_profile_sections. "available" holds every
     * option key except "unsubscribe" plus each cached cinema id, "selected" holds the checked
     * keys plus the favourite cinemas, and "order" pairs rank with cinema id. Returns true when
     * the trimmed result is "1".
     */
    public boolean editProfileOptions(int profileId, boolean receiveInfo, Map<String, Boolean> checkedProfileOptions, int favouriteCinema1, int favouriteCinema2, int favouriteCinema3) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String cinemaOrder = "";
        String cinemaChoiceValues = "";
        String cinemaAllValues = "";
        for (Map.Entry<String, Boolean> entry : checkedProfileOptions.entrySet()) {
            // The "unsubscribe" key is kept out of both the available and selected lists in this
            // update path.
            if (!"unsubscribe".equals(entry.getKey())) {
                if (cinemaAllValues.length() > 0) {
                    cinemaAllValues += ",";
                }
                cinemaAllValues += entry.getKey();
                if (entry.getValue()) {
                    if (cinemaChoiceValues.length() > 0) {
                        cinemaChoiceValues += ",";
                    }
                    cinemaChoiceValues += entry.getKey();
                }
            }
        }
        // Only positive favourites are ranked. For example, favourites 12, 0 and 7 give order
        // "1:12,3:7"; the comma is added only once something is already in the string.
        if (favouriteCinema1 > 0) {
            if (cinemaOrder.length() > 0) {
                cinemaOrder += ",";
            }
            if (cinemaChoiceValues.length() > 0) {
                cinemaChoiceValues += ",";
            }
            cinemaOrder += "1:" + favouriteCinema1;
            cinemaChoiceValues += "," + favouriteCinema1;
        }
        if (favouriteCinema2 > 0) {
            if (cinemaOrder.length() > 0) {
                cinemaOrder += ",";
            }
            if (cinemaChoiceValues.length() > 0) {
                cinemaChoiceValues += ",";
            }
            cinemaOrder += "2:" + favouriteCinema2;
            cinemaChoiceValues += "," + favouriteCinema2;
        }
        if (favouriteCinema3 > 0) {
            if (cinemaOrder.length() > 0) {
                cinemaOrder += ",";
            }
            if (cinemaChoiceValues.length() > 0) {
                cinemaChoiceValues += ",";
            }
            cinemaOrder += "3:" + favouriteCinema3;
            cinemaChoiceValues += "," + favouriteCinema3;
        }
        // Loads the cinema cache on first use, which means an extra network request before the
        // update is sent.
        if (profileOptionCinemas == null) {
            getProfileCinemas();
        }
        // The cache can be empty but never null after getProfileCinemas runs. Each cached cinema
        // id is appended to available, and an id equal to one of the three favourites is appended
        // to selected as well.
        if (profileOptionCinemas != null) {
            String cinemaIdSelected1 = Integer.toString(favouriteCinema1);
            String cinemaIdSelected2 = Integer.toString(favouriteCinema2);
            String cinemaIdSelected3 = Integer.toString(favouriteCinema3);
            for (int i = 0; i < profileOptionCinemas.size(); i++) {
                String id = profileOptionCinemas.get(i).getId();
                cinemaAllValues += "," + id;
                if (id.equals(cinemaIdSelected1) || id.equals(cinemaIdSelected2) || id.equals(cinemaIdSelected3)) {
                    cinemaChoiceValues += "," + id;
                }
            }
        }
        // The pair order fixes the order of the query string that callProfiler builds before
        // encryption.
        params.add(new BasicNameValuePair("order", cinemaOrder));
        params.add(new BasicNameValuePair("selected", cinemaChoiceValues));
        params.add(new BasicNameValuePair("available", cinemaAllValues));
        params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
        params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
        boolean bResult = false;
        String strResult = "";
        try {
            Document document = callProfiler("update_profile_sections", params);
            strResult = document.selectSingleNode("//result").getText();
            bResult = strResult.trim().equals("1");
        } catch (Exception e) {
        }
        return bResult;
    }

    /**
     * Same list building as editProfileOptions, sent as add_profile_sections. Differences:
     * "unsubscribe" is not filtered out of the keys, and no session pair is sent, only the given
     * profile id.
     */
    public boolean addProfileOptions(int profileId, boolean receiveInfo, Map<String, Boolean> checkedProfileOptions, int favouriteCinema1, int favouriteCinema2, int favouriteCinema3) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String cinemaOrder = "";
        String cinemaChoiceValues = "";
        String cinemaAllValues = "";
        for (Map.Entry<String, Boolean> entry : checkedProfileOptions.entrySet()) {
            if (cinemaAllValues.length() > 0) {
                cinemaAllValues += ",";
            }
            cinemaAllValues += entry.getKey();
            if (entry.getValue()) {
                if (cinemaChoiceValues.length() > 0) {
                    cinemaChoiceValues += ",";
                }
                cinemaChoiceValues += entry.getKey();
            }
        }
        // cinemaOrder is still empty at this point, so the first rank needs no leading comma
        // check.
        if (favouriteCinema1 > 0) {
            cinemaOrder += "1:" + favouriteCinema1;
            cinemaChoiceValues += "," + favouriteCinema1;
        }
        if (favouriteCinema2 > 0) {
            if (cinemaOrder.length() > 0) {
                cinemaOrder += ",";
            }
            cinemaOrder += "2:" + favouriteCinema2;
            cinemaChoiceValues += "," + favouriteCinema2;
        }
        if (favouriteCinema3 > 0) {
            if (cinemaOrder.length() > 0) {
                cinemaOrder += ",";
            }
            cinemaOrder += "3:" + favouriteCinema3;
            cinemaChoiceValues += "," + favouriteCinema3;
        }
        if (profileOptionCinemas == null) {
            getProfileCinemas();
        }
        if (profileOptionCinemas != null) {
            String cinemaIdSelected1 = Integer.toString(favouriteCinema1);
            String cinemaIdSelected2 = Integer.toString(favouriteCinema2);
            String cinemaIdSelected3 = Integer.toString(favouriteCinema3);
            for (int i = 0; i < profileOptionCinemas.size(); i++) {
                String id = profileOptionCinemas.get(i).getId();
                cinemaAllValues += "," + id;
                if (id.equals(cinemaIdSelected1) || id.equals(cinemaIdSelected2) || id.equals(cinemaIdSelected3)) {
                    cinemaChoiceValues += "," + id;
                }
            }
        }
        params.add(new BasicNameValuePair("order", cinemaOrder));
        params.add(new BasicNameValuePair("selected", cinemaChoiceValues));
        params.add(new BasicNameValuePair("available", cinemaAllValues));
        // Only the id is sent here; editProfileOptions also sends SkApplication.profileSessionId.
        params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
        boolean bResult = false;
        String strResult = "";
        try {
            Document document = callProfiler("add_profile_sections", params);
            strResult = document.selectSingleNode("//result").getText();
            bResult = strResult.trim().equals("1");
        } catch (Exception e) {
        }
        return bResult;
    }

    /**
     * Sections under parent id "2" are returned as is, with the same null result for no data or
     * failure.
     */
    public List<SkProfileSection> getProfileCommunications() {
        return getProfileSections("2"); // 2 - communications
    }

    /**
     * Sections under parent id "4"; the result is null when the service returns nothing or the
     * call fails.
     */
    public List<SkProfileSection> getProfileGenres() {
        return getProfileSections("4");
    }

    /**
     * Flattens all options from the cinema sections (parent id "3") into one name-sorted list with
     * a "None" entry (id "0") first, and also stores the list without "None" in
     * profileOptionCinemas. Returns null when no sections come back.
     */
    public List<SkProfileOption> getProfileCinemas() {
        List<SkProfileOption> results = null;
        SkProfileOption tmpOption;
        // The cache is reset to an empty list before fetching, so after a failed fetch it stays
        // empty rather than null, and the lazy load in the options methods does not retry.
        profileOptionCinemas = new ArrayList<SkProfileOption>();
        List<SkProfileSection> profileSections = null;
        SkProfileSection profileSection = null;
        try {
            profileSections = getProfileSections("3");
            if (profileSections == null) {
                return results; // no data
            }
        } catch (Exception e) {
            e.printStackTrace();
            return results;
        }
        for (int i = 0; i < profileSections.size(); i++) {
            profileSection = profileSections.get(i);
            String cinemaType = profileSection.getName();
            if (cinemaType == null) {
                cinemaType = "";
            }
            // Two fixed words are removed from the section name and the rest is trimmed, leaving a
            // short type label to compare against.
            cinemaType = cinemaType.replace("Ster-Kinekor", "");
            cinemaType = cinemaType.replace("Cinema", "");
            cinemaType = cinemaType.trim();
            List<SkProfileOption> profileOptions = profileSection.getOptions();
            if (profileOptions != null) {
                for (int j = 0; j < profileOptions.size(); j++) {
                    SkProfileOption profileOption = profileOptions.get(j);
                    String newName = profileOption.getName();
                    // Options from the section whose label matches this value get the label
                    // appended in parentheses, so they can be told apart from same-named options
                    // in other sections. The name is changed on the option object that is also
                    // stored in the cache.
                    if (cinemaType.equals("Nouveau")) {
                        newName += " (Nouveau)";
                    }
                    profileOption.setName(newName);
                    profileOptionCinemas.add(profileOption);
                }
            }
        }
        // Sorts with String.compareTo, which is case-sensitive. For example "Zone" sorts before
        // "apple" because uppercase letters have lower code points.
        Collections.sort(profileOptionCinemas, comparator);
        results = new ArrayList<SkProfileOption>();
        // This placeholder is added only to the returned list, never to the cache, so its id "0"
        // is not sent as an available cinema.
        SkProfileOption noneCinema = new SkProfileOption();
        noneCinema.setId("0");
        noneCinema.setName("None");
        noneCinema.setSelected("0");
        results.add(noneCinema);
        for (Iterator<SkProfileOption> iterator = profileOptionCinemas.iterator(); iterator.hasNext(); ) {
            tmpOption = iterator.next();
            results.add(tmpOption);
        }
        return results;
    }

    /**
     * Fetches the section tree under parentId and maps each "sections" element to an
     * SkProfileSection, and each of its "children" elements to an SkProfileOption. Returns null
     * both when the reply holds no sections and when anything fails, so callers cannot tell the
     * two apart.
     */
    public List<SkProfileSection> getProfileSections(String parentId) {
        List<SkProfileSection> listSections = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id and session are sent only when a positive id and a non-blank session are both
        // stored; otherwise the request is anonymous, and per-user selected and order values
        // depend on what the service returns for it.
        if (SkApplication.profileId > 0 && SkApplication.profileSessionId != null && !SkApplication.profileSessionId.trim().equals("")) {
            params.add(new BasicNameValuePair("id", Integer.toString(SkApplication.profileId)));
            params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
        }
        // Asks for the tree form of the reply, which the nested "sections" and "children" walk
        // below relies on.
        params.add(new BasicNameValuePair("tree", "1"));
        params.add(new BasicNameValuePair("parent_id", parentId));
        try {
            Document document = callProfiler("get_profile_sections", params);
            listSections = new ArrayList<ProfileParser.SkProfileSection>();
            // Only direct "sections" children of the root are read; elements nested deeper are
            // ignored.
            for (Iterator<Element> i = document.getRootElement().elementIterator("sections"); i.hasNext() == true; ) {
                Element eSection = i.next();
                SkProfileSection profileSection = new SkProfileSection();
                profileSection.setId(eSection.valueOf("id"));
                profileSection.setName(eSection.valueOf("name"));
                for (Iterator<Element> j = eSection.elementIterator("children"); j.hasNext() == true; ) {
                    Element eOption = j.next();
                    SkProfileOption profileOption = new SkProfileOption();
                    profileOption.setId(eOption.valueOf("id"));
                    profileOption.setName(eOption.valueOf("name"));
                    profileOption.setBody(eOption.valueOf("body"));
                    profileOption.setSelected(eOption.valueOf("selected"));
                    profileOption.setOrder(eOption.valueOf("order"));
                    // addOption skips an option only if that very instance is already present, so
                    // options parsed from separate elements are all kept.
                    profileSection.addOption(profileOption);
                }
                listSections.add(profileSection);
            }
            // An empty result is turned into null, matching the failure case.
            if (listSections.size() < 1) {
                listSections = null;
            }
        } catch (Exception e) {
            listSections = null;
        }
        return listSections;
    }

    /**
     * Returns true only when the trimmed result node is "1"; a failed call or a missing node gives
     * false.
     */
    public boolean checkEmail(String email) {
        boolean bResult = false;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        try {
            Document document = callProfiler("check_email", params);
            String strResult = "";
            strResult = document.selectSingleNode("//result").getText();
            if (strResult.trim().equals("1")) {
                bResult = true;
            }
        } catch (Exception e) {
        }
        return bResult;
    }

    /**
     * Same reply handling as checkEmail: a trimmed "1" means true, and anything else, including a
     * network or parse failure, means false.
     */
    public boolean forgotPassword(String email) {
        boolean bResult = false;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        try {
            Document document = callProfiler("forgotten_password", params);
            String strResult = "";
            strResult = document.selectSingleNode("//result").getText();
            if (strResult.trim().equals("1")) {
                bResult = true;
            }
        } catch (Exception e) {
        }
        return bResult;
    }

    /**
     * Returns one SkProfile per "profiles" element under the root, filled with the summary fields
     * only. Never returns null: any failure, even part way through the loop, replaces the list
     * with an empty one.
     */
    public List<SkProfile> loginUser(String email, String password) {
        List<SkProfile> profiles = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        try {
            Document document = callProfiler("login_user_pass", params);
            profiles = new ArrayList<ProfileParser.SkProfile>();
            for (Iterator<Element> i = document.getRootElement().elementIterator("profiles"); i.hasNext() == true; ) {
                Element eProfile = i.next();
                SkProfile profile = new SkProfile();
                profile.setId(eProfile.valueOf("id"));
                profile.setFirstName(eProfile.valueOf("first_name"));
                profile.setLastName(eProfile.valueOf("last_name"));
                profile.setEmail(eProfile.valueOf("email"));
                profile.setMcType(eProfile.valueOf("mc_type"));
                profile.setMcNumber(eProfile.valueOf("mc_number"));
                profiles.add(profile);
            }
        } catch (Exception e) {
            profiles = new ArrayList<ProfileParser.SkProfile>();
        }
        return profiles;
    }

    /**
     * Loads the full profile for profileId and, on success, stores the session id the reply
     * carries. Returns null if the call fails, the profile node is missing, or the session node is
     * missing.
     */
    public SkProfile loginProfileId(int profileId) {
        SkProfile profile = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", Integer.toString(profileId)));
        // The session is left out only when it is exactly the empty string.
        if (!"".equals(SkApplication.profileSessionId)) {
            params.add(new BasicNameValuePair("session", SkApplication.profileSessionId));
        }
        try {
            Document document = callProfiler("login_profile", params);
            profile = new SkProfile();
            Node nProfile = document.selectSingleNode("//profile");
            profile.setId(nProfile.valueOf("id"));
            profile.setFirstName(nProfile.valueOf("first_name"));
            profile.setLastName(nProfile.valueOf("last_name"));
            profile.setBirthdate(nProfile.valueOf("birthdate"));
            profile.setEmail(nProfile.valueOf("email"));
            profile.setGender(nProfile.valueOf("gender"));
            profile.setCellphone(nProfile.valueOf("cellphone"));
            profile.setReceiveInfo(nProfile.valueOf("receive_info"));
            profile.setPassword(nProfile.valueOf("password"));
            profile.setBlacklisted(nProfile.valueOf("blacklisted"));
            Log.d("Loyalty", "MC Number = " + nProfile.valueOf("mc_number"));
            profile.setMcNumber(nProfile.valueOf("mc_number"));
            profile.setMcActivation(nProfile.valueOf("mc_activation"));
            profile.setMcType(nProfile.valueOf("mc_type"));
            profile.setMcStartDate(nProfile.valueOf("mc_start_date"));
            profile.setMcEndDate(nProfile.valueOf("mc_end_date"));
            // This is the last step, so the global session is replaced only when every earlier
            // read succeeded; a reply without a session node returns null and keeps the old
            // session.
            SkApplication.profileSessionId = document.selectSingleNode("//session").getText();
        } catch (Exception e) {
            profile = null;
        }
        return profile;
    }

    /**
     * Matches the whole string against PATTERN_VALIDATE_EMAIL; email must not be null, because
     * Pattern.matcher throws on null.
     */
    public static boolean validateEmail(String email) {
        return PATTERN_VALIDATE_EMAIL.matcher(email).matches();
    }

    /**
     * Counts digits only, after removing every non-digit, so "1234-5678" becomes "12345678" (8
     * digits) and passes, while "abc1234567" keeps 7 digits and fails.
     */
    public static boolean validateClubCardNumber(String clubCardNumber) {
        return clubCardNumber != null && !"".equals(clubCardNumber) && clubCardNumber.replaceAll("[^0-9]+", "").length() >= 8;
    }

    /**
     * Matches the whole string against PATTERN_VALIDATE_CELLPHONE; a null argument throws from
     * Pattern.matcher.
     */
    public static boolean validateCellphoneNumber(String cellphoneNumber) {
        return PATTERN_VALIDATE_CELLPHONE.matcher(cellphoneNumber).matches();
    }

    /**
     * Delegates to MyHttpGet and returns null on any exception instead of throwing, even though
     * IOException is declared.
     */
    public InputStream getUrl(String strUrl) throws IOException {
        InputStream stream = null;
        try {
            stream = mHttpGet.getUrl(strUrl);
        } catch (Exception e) {
        }
        return stream;
    }

    /**
     * Pretty-prints the document to standard output; a null document is ignored, and write errors
     * are swallowed.
     */
    public void printDocument(Document document) {
        XMLWriter writer = null;
        if (document != null) {
            OutputFormat format = OutputFormat.createPrettyPrint();
            try {
                writer = new XMLWriter(System.out, format);
                writer.write(document);
                writer.close();
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Parsed profile record with all values kept as strings exactly as read from the XML;
     * loginUser fills only the summary fields, and loginProfileId fills the full set.
     */
    public static class SkProfile {

        public String id = null;
        public String firstName = null;
        public String lastName = null;
        public String email = null;
        public String mcType = null;
        /**
         * Defaults to "0" rather than null, so a profile whose reply never set this field still
         * reads as "0".
         */
        public String mcNumber = "0";
        public String birthdate = null;
        public String gender = null;
        public String cellphone = null;
        public String receiveInfo = null;
        public String password = null;
        public String blacklisted = null;
        public String mcId = null;
        public String mcActivation = null;
        public String mcStartDate = null;
        public String mcEndDate = null;

        public SkProfile() {
        }

        public String getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * Joins the names with one space and trims the result, so an empty last name gives "Ann"
         * rather than "Ann "; a null part is formatted as the text "null".
         */
        public String getFullName() {
            return String.format("%s %s", firstName, lastName).trim();
        }

        public String getEmail() {
            return email;
        }

        public String getMcType() {
            return mcType;
        }

        public String getMcNumber() {
            return mcNumber;
        }

        public void setId(String value) {
            id = value;
        }

        public void setFirstName(String value) {
            firstName = value;
        }

        public void setLastName(String value) {
            lastName = value;
        }

        public void setEmail(String value) {
            email = value;
        }

        public void setMcType(String value) {
            mcType = value;
        }

        public void setMcNumber(String value) {
            mcNumber = value;
        }

        public String getBirthdate() {
            return birthdate;
        }

        public String getGender() {
            return gender;
        }

        public String getCellphone() {
            return cellphone;
        }

        public String getReceiveInfo() {
            return receiveInfo;
        }

        public String getPassword() {
            return password;
        }

        public String getBlacklisted() {
            return blacklisted;
        }

        public String getMcId() {
            return mcId;
        }

        public String getMcActivation() {
            return mcActivation;
        }

        public String getMcStartDate() {
            return mcStartDate;
        }

        public String getMcEndDate() {
            return mcEndDate;
        }

        public void setBirthdate(String value) {
            birthdate = value;
        }

        public void setGender(String value) {
            gender = value;
        }

        public void setCellphone(String value) {
            cellphone = value;
        }

        public void setReceiveInfo(String value) {
            receiveInfo = value;
        }

        public void setPassword(String value) {
            password = value;
        }

        public void setBlacklisted(String value) {
            blacklisted = value;
        }

        public void setMcId(String value) {
            mcId = value;
        }

        public void setMcActivation(String value) {
            mcActivation = value;
        }

        public void setMcStartDate(String value) {
            mcStartDate = value;
        }

        public void setMcEndDate(String value) {
            mcEndDate = value;
        }

    }

    /**
     * A named group of options from get_profile_sections; the options list starts empty and is
     * never null.
     */
    public static class SkProfileSection {
        private String id;
        private String name;
        private List<SkProfileOption> options = new ArrayList<SkProfileOption>();

        public String getId() {
            return id;
        }

        public void setId(String value) {
            id = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            name = value;
        }

        public List<SkProfileOption> getOptions() {
            return options;
        }

        /**
         * SkProfileOption does not override equals, so contains compares identity and the same
         * instance is never added twice.
         */
        public void addOption(SkProfileOption value) {
            if (!options.contains(value)) {
                options.add(value);
            }
        }

    }

    /**
     * One selectable option. selected and order stay strings, defaulting to "0" and "999" when a
     * reply does not set them.
     */
    public static class SkProfileOption {
        private String id;
        private String name;
        private String body;
        private String selected = "0";
        private String order = "999";

        public SkProfileOption() {
        }

        /**
         * String conversion returns the display name, so the placeholder created in
         * getProfileCinemas shows as "None".
         */
        public String toString() {
            return getName();
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            id = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            name = value;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String value) {
            body = value;
        }

        public void setSelected(String value) {
            selected = value;
        }

        public String getSelected() {
            return selected;
        }

        public void setOrder(String value) {
            order = value;
        }

        public String getOrder() {
            return order;
        }

    }

    /**
     * Orders by name with String.compareTo: case-sensitive, and an option with a null name makes
     * the sort throw.
     */
    public static class SkProfileOptionComparator implements Comparator<SkProfileOption> {
        public int compare(SkProfileOption o1, SkProfileOption o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

}
