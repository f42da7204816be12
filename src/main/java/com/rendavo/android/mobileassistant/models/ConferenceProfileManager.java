/*
 * Keeps conference favorites and call history in two local database tables, mirrors each in an
 * in-memory sorted cache, and exchanges changes with a Google Drive sync adapter. Favorites are
 * cached in a map from the upper-cased first letter of the name to a set ordered by conference
 * code. History is one set ordered newest start first, and the query methods rebuild a shared
 * grouping map from it on each call. Local writes go to the database first and touch the cache
 * only when the row operation succeeds; the combined add, edit and remove methods then forward to
 * Drive when the adapter is enabled. Incoming Drive changes arrive through two observers
 * registered per table name, which apply them with the local-only methods.
 */
package com.rendavo.android.mobileassistant.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.services.GoogleDriveService;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

@SuppressWarnings("deprecation")
public class ConferenceProfileManager {
	private static final String className = ConferenceProfileManager.class
			.getSimpleName();
	/**
	 * Tag lists handed to Logger; DEBUG_TAGS[1] is also passed as the first format argument when
	 * an observer logs a parse failure.
	 */
	private static final String[] DEBUG_TAGS = { className, "mm.profle.debug",
			"mm.debug" };

	private static final String[] DEBUG_HISTORY_TAGS = { className,
			"mm.history.debug", "mm.debug" };

	/**
	 * Each bucket label starts with a letter A to D so the TreeMap holding grouped history sorts
	 * buckets from this week to older; getHistoryFromNow replaces the text after the letter with
	 * localized strings on every call.
	 */
	public static String THIS_WEEK = "AThis Week";
	public static String ONE_WEEK_AGO = "BOne Week Ago";
	public static String TWO_WEEKS_AGO = "CTwo Weeks Ago";
	public static String OLDER = "DOlder";
	/**
	 * Added to a negative week difference before bucketing; for example a start one week in the
	 * future gives -1 + 52 = 51, which falls to OLDER.
	 */
	public static final int ALL_WEEKS = 52;
	private static ConferenceProfileManager m_instance = null;
	private final LocalBroadcastManager m_localBroadcastManager;
	/**
	 * Both adapters are opened and closed around every single operation rather than held open.
	 */
	private FavoritesDBAdapter m_dbHelper;
	private HistoryDBAdapter m_historyDBHelper;
	/**
	 * Favorites cache: key is the upper-cased first character of the profile name (see getKey),
	 * value is the profiles under that letter ordered by ProfileComparator, so one bucket holds at
	 * most one profile per conference code.
	 */
	private TreeMap<String, TreeSet<ConferenceProfile>> m_favorites;
	/**
	 * Grouping rebuilt by each history query, from a bucket label or lower-cased name to that
	 * group's histories, newest first; removeHistoryFromNow keeps it in step with deletions.
	 */
	private TreeMap<String, TreeSet<ConferenceHistory>> m_historyNow;
	
	
	/**
	 * Negative because it is passed straight to Calendar.roll as the month offset in cleanHistory.
	 */
	public static final int HISTORY_MAX_AGE_MONTHS = -3;
	
	/**
	 * All cached history ordered by HistoryComparator, newest start first; entries with the same
	 * start millisecond compare as equal, so the set holds one history per start time.
	 */
	private TreeSet<ConferenceHistory> m_history;
	private TreeMap<String, TreeSet<ConferenceHistory>> m_historySearch;

	/**
	 * Last text given to a favorites search; non-empty means m_favorites holds a filtered subset,
	 * which makes addLocalProfile and internLocalProfile reload the full table before their
	 * duplicate test.
	 */
	private String m_lastSearchedFavoritesString;
	/**
	 * Static, so history cleanup runs at most once per process even when a new manager instance is
	 * created.
	 */
	private static boolean m_cleaned;
	private Date m_lastDateNow = null;

	/**
	 * Applies profile changes coming from Google Drive to the local store
	 */
	private GoogleDriveAdapter.DriveChangeObserver m_profilesGoogleDriveHandler = new GoogleDriveAdapter.DriveChangeObserver() {

		// Turns an incoming profile record into a local row: the record is parsed, matched to a
		// cached profile by conference code or inserted, written over that row, re-sent to Drive
		// on success and announced by a local broadcast.
		@Override
		public void onRecordChanged(String tableName, String recordKey,
				byte[] data) {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			String serialized = "";
			try {
				serialized = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				ConferenceProfile profile = ConferenceProfile
						.deserialize(GoogleDriveAdapter.enumerationSplit(
								serialized, "\\|"));
				Logger.defaultLogger.log(DEBUG_TAGS,
						"ProfileChangeObserver - Success for {0}", recordKey);

				String name = profile.getName().toString();
				Logger.defaultLogger.log(DEBUG_TAGS,
						"ProfileChangeObserver - Looking up name: {0} ref = {1}",
						name, profile);

				// Returns the cached profile with the same conference code, or inserts the
				// incoming one as a new row and returns it; null only when that insert fails.
				ConferenceProfile interned = internLocalProfile(profile);
				Logger.defaultLogger.log(DEBUG_TAGS,
						"ProfileChangeObserver - Interned: {0}", interned);

				if (interned != null) {
					Logger.defaultLogger.log(DEBUG_TAGS,
							"ProfileChangeObserver - self id {0} other id {1}",
							Long.valueOf(profile.getID()),
							Long.valueOf(interned.getID()));

					// When an existing profile was found, the incoming one takes over its row id,
					// so the update below overwrites that row instead of using the incoming
					// object's own id.
					if (profile != interned) {
						profile.setID(interned.getID());
					}

					// Replaces the cached entry, matched by code, with the incoming profile; when
					// the profile was just inserted this rewrites the same values.
					boolean success = editLocalProfile(profile, interned);
					Logger.defaultLogger.log(DEBUG_TAGS,
							"ProfileChangeObserver - success {0}",
							Boolean.valueOf(success));

					if (success) {
						GoogleDriveService.addOldFavoriteToDrive(profile);
					}

					// Sent whenever interning succeeded, even if the update returned false, so
					// listeners refresh either way.
					Intent intent = new Intent(
							"com.rendavo.android.mobileassistant.account_download");
					intent.putExtra(
							"com.rendavo.android.mobileassistant.account_download_status",
							"1");
					m_localBroadcastManager.sendBroadcast(intent);
				}
			} catch (IllegalArgumentException e) {
				Logger.defaultLogger.logThrown(e,
						"{0} ProfilesChangeObserver - Invalid response: {1}",
						DEBUG_TAGS[1],
						GoogleDriveAdapter.convertStackTraceToString(e));
			}
		}

		@Override
		public void onRecordDeleted(String tableName, String recordKey) {
			Logger.defaultLogger.log(DEBUG_TAGS,
					"ProfileChangeObserver - record deleted: {0}", recordKey);

			// Only the code is set because profile records on Drive are keyed by conference code
			// (serializeProfilePrimaryKey) and checkProfileExsitance compares codes only.
			ConferenceProfile profile = new ConferenceProfile();
			profile.setConferenceCode(recordKey);

			// true forces a reload first so the lookup also sees rows not yet in the cache.
			ConferenceProfile existing = checkProfileExsitance(profile, true);
			Logger.defaultLogger.log(DEBUG_TAGS,
					"ProfileChangeObserver - record deleted: existence {0}",
					existing);

			if (existing != null) {
				boolean removed = removeLocalProfile(existing);
				Logger.defaultLogger.log(DEBUG_TAGS,
						"ProfileChangeObserver - record deleted: remove success {0}",
						Boolean.valueOf(removed));
			}
		}
	};

	/**
	 * Applies history changes coming from Google Drive to the local store
	 */
	private GoogleDriveAdapter.DriveChangeObserver m_historyGoogleDriveHandler = new GoogleDriveAdapter.DriveChangeObserver() {

		@Override
		public void onRecordChanged(String tableName, String recordKey,
				byte[] data) {
			String serialized = "";
			try {
				serialized = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				final ConferenceHistory history = ConferenceHistory
						.deserialize(GoogleDriveAdapter.enumerationSplit(
								serialized, "\\|"));
				Logger.defaultLogger.log(DEBUG_HISTORY_TAGS,
						"HistoryChangeObserver - Success for {0}", recordKey);

				// Only parsing runs on the calling thread; the posted task captures the parsed
				// history, which is why it is declared final.
				Looper mainLooper = Looper.getMainLooper();
				new Handler(mainLooper).post(new Runnable() {

					@Override
					public void run() {
						// the database work runs on the main thread, like the other users of the
						// cached history.
						// checkHistoryExistance reloads history from the database first,
						// so the duplicate test sees rows written by other paths.
						if (!checkHistoryExistance(history)) {
							// addLocalHistory repeats the existence check, so the table is read
							// twice before inserting; -1 means a duplicate or a failed insert, and
							// then nothing is sent back to Drive.
							long id = addLocalHistory(history);
							Logger.defaultLogger.log(DEBUG_TAGS,
									"HistoryChangeObserver - interned id = {0}",
									id);
							if (id != -1) {
								GoogleDriveService
										.addOldHistoryToDrive(history);
							}
						}
					}
				});
			} catch (IllegalArgumentException e) {
				Logger.defaultLogger.logThrown(e,
						"{0} HistoryChangeObserver - Invalid response: {1}",
						DEBUG_TAGS[1],
						GoogleDriveAdapter.convertStackTraceToString(e));
			}
		}

		@Override
		public void onRecordDeleted(String tableName, String recordKey) {
			Logger.defaultLogger.log(DEBUG_TAGS,
					"HistoryChangeObserver - record deleted: {0}", recordKey);

			// History records on Drive are keyed by start time in epoch milliseconds, so the key
			// rebuilds a probe with only that date; key "86400000" gives a start of 86400000 ms.
			ConferenceHistory history = new ConferenceHistory();
			history.setStartDate(new Date(Long.valueOf(recordKey).longValue()));

			// Searches the cache as it stands, without reloading from the table.
			ConferenceHistory existing = findHistory(history);
			Logger.defaultLogger.log(DEBUG_TAGS,
					"HistoryChangeObserver - record deleted: existence {0}",
					existing);

			if (existing != null) {
				boolean removed = removeLocalHistory(existing.getID());
				Logger.defaultLogger.log(DEBUG_TAGS,
						"HistoryChangeObserver - record deleted: deleted local record: {0}",
						Boolean.valueOf(removed));
			} else {
				Logger.defaultLogger.log(DEBUG_TAGS,
						"HistoryChangeObserver - record deleted: not found");
			}
		}
	};

	/**
	 * Favorites comparator
	 */
	public class ProfileComparator implements Comparator<ConferenceProfile> {

		/**
		 * Equal profiles, or different ones with the same code, compare as 0 and count as one
		 * TreeSet element; otherwise order is by code text character by character, so "1200" sorts
		 * before "900".
		 */
		@Override
		public int compare(ConferenceProfile profile1, ConferenceProfile profile2) {
			String strProfile1 = profile1.getConferenceCode().toString();
			String strProfile2 = profile2.getConferenceCode().toString();

			return profile1.equals(profile2) ? 0 : strProfile1
					.compareTo(strProfile2);
		}

	}

	
	/**
	 * History comparator
	 */
	public class HistoryComparator implements Comparator<ConferenceHistory> {

		/**
		 * Arguments are swapped so later start dates sort first and first() of any set built with
		 * it is the most recent history; different histories with the same start date compare as
		 * 0.
		 */
		@Override
		public int compare(ConferenceHistory history1, ConferenceHistory history2) {
			Date startDate1 = history1.getStartDate();
			Date startDate2 = history2.getStartDate();

			return history1.equals(history2) ? 0 : startDate2.compareTo(startDate1);

		}

	}
	
	/**
	 * Package-private; builds empty caches and fills them from both tables.
	 * android.database.SQLException is unchecked, so a load failure propagates out of the
	 * constructor and out of getInstance.
	 */
	ConferenceProfileManager() {
		m_localBroadcastManager = LocalBroadcastManager
				.getInstance(AppClass.getInstance());

		m_favorites = new TreeMap<String, TreeSet<ConferenceProfile>>();

		m_history = new TreeSet<ConferenceHistory>(new HistoryComparator());
		
		m_historyNow = new TreeMap<String, TreeSet<ConferenceHistory>>();

		m_historySearch = new TreeMap<String, TreeSet<ConferenceHistory>>();

		m_lastSearchedFavoritesString = new String();

		m_dbHelper = new FavoritesDBAdapter("favorites",
				FavoritesDbTable.getAllColumns());

		
		m_historyDBHelper = new HistoryDBAdapter("history",
				HistoryDbTable.getAllColumns());

		loadProfiles(null);
		loadHistory(null);

	}

	/**
	 * Creates the instance lazily and registers both observers with the current Drive adapter;
	 * once an instance exists the call does nothing.
	 */
	public static void initInstance() {
		if (m_instance == null) {
			m_instance = new ConferenceProfileManager();

			// The google drive adapter can be set up and destroyed on the
			// fly, so the profile handlers are registered here
			m_instance.registerGoogleDriveHandlers(GoogleDriveAdapter
					.getInstance());

		}

	}

	public static ConferenceProfileManager getInstance() {
		if (m_instance == null) {
			initInstance();
		}
		return m_instance;
	}
	
	/**
	 * Deletes every favorites and history row through separate adapters, then reloads from the
	 * emptied tables. Clearing the singleton makes the next getInstance build a new manager that
	 * reads the tables again and registers fresh Drive observers.
	 */
	public void eraseAllInfo(){
		removeAllProfilesForAllAccounts();
		clearAllHistoryForAllAccounts();
		loadProfiles(null);
		loadHistory(null);
		
		// Force a reload of everything on the next access
		m_instance = null;
	}
	/**
	 * This returns the last profile in the cache whose conference code matches, or null. If the
	 * reload throws SQLException, the profiles already in the cache are searched instead.
	 */
	private ConferenceProfile checkProfileExsitance(ConferenceProfile profile,
			boolean bReload) {
		ConferenceProfile existingProfile = null;

		boolean bLoaded = false;
		try {
			if (bReload) {
				loadProfiles(null);
				bLoaded = true;
				m_lastSearchedFavoritesString = new String();
			}
		} catch (SQLException e) {
		}

		// Search the cache when no reload was asked for, when the reload succeeded, or when a
		// failed reload still left cached profiles; only a failed reload over an empty cache skips
		// the search.
		if (bReload == false || bReload && bLoaded || !m_favorites.isEmpty()) {
			Collection<TreeSet<ConferenceProfile>> itValues1 = m_favorites
					.values();
			Iterator<TreeSet<ConferenceProfile>> itr1 = itValues1.iterator();
			while (itr1.hasNext()) {
				TreeSet<ConferenceProfile> arr = itr1.next();
				Iterator<ConferenceProfile> itr2 = arr.iterator();
				while (itr2.hasNext()) {
					ConferenceProfile p = itr2.next();
					if (profile.getConferenceCode().equals(p.getConferenceCode())) {
						existingProfile = p;
					}
				}
			}
		}

		return existingProfile;
	}

	/**
	 * Files the profile under its name's first letter; if that bucket already holds a profile with
	 * the same code, TreeSet.add keeps the old object and drops the new one.
	 */
	private void addOrInsertProfile(ConferenceProfile profile) {
		if (profile != null) {
			String key = getKey(profile.getName().toString());
			if (m_favorites.containsKey(key)) {
				TreeSet<ConferenceProfile> fav = m_favorites.get(key);
				fav.add(profile);

			} else {
				TreeSet<ConferenceProfile> profiles = new TreeSet<ConferenceProfile>(
						new ProfileComparator());

				profiles.add(profile);

				m_favorites.put(key, profiles);
			}
		}
	}

	public long addLocalProfile(ConferenceProfile profile) {
		// Reload when the cache is empty or was last filled by a non-empty search, so the
		// duplicate check below sees every stored profile.
		boolean reload = m_favorites.isEmpty() ? true
				: (m_lastSearchedFavoritesString != null && m_lastSearchedFavoritesString
						.length() != 0) ? true : false;

		long id = -1;

		// Inserted only when no cached profile has the same conference code; a duplicate returns
		// -1, the same as a null profile or a failed insert.
		if (profile != null
				&& checkProfileExsitance(profile, reload) == null) {
			try {

				m_dbHelper.open();

				id = m_dbHelper.insertObject(profile);
				if (id != -1) {
					// The new row id becomes the profile's id, which later updates and removals
					// use.
					profile.setID(id);
					addOrInsertProfile(profile);
				}

			} catch (SQLException e) {
			} finally {
				m_dbHelper.close();
			}
		}

		return id;
	}

	public boolean addCloudProfile(ConferenceProfile profile) {
		String primaryKey = serializeProfilePrimaryKey(profile);
		// getBytes() without a charset uses the platform default encoding, while the observers
		// decode incoming records as UTF-8.
		byte[] serialized = profile.serialize("|").getBytes();
		GoogleDriveAdapter.getInstance().recordChanged(
				"profiles", primaryKey, serialized);

		return true;
	}

	/**
	 * Same reload rule and code lookup as addLocalProfile, but returns the cached match instead of
	 * refusing it, so a caller always gets the object that owns the stored row.
	 */
	public ConferenceProfile internLocalProfile(ConferenceProfile profile) {
		boolean reload = (m_favorites.isEmpty()
				|| m_lastSearchedFavoritesString != null && m_lastSearchedFavoritesString
				.length() != 0) ? true : false;

		ConferenceProfile interned = null;

		if (profile != null) {
			ConferenceProfile local = checkProfileExsitance(profile, reload);
			if (local != null) {
				interned = local;
			} else {
				try {
					m_dbHelper.open();
					long newId = m_dbHelper.insertObject(profile);
					if (newId != -1) {
						profile.setID(newId);
						addOrInsertProfile(profile);
						interned = profile;
					}

				} catch (SQLException e) {
				} finally {
					m_dbHelper.close();
				}
			}
		}
		return interned;
	}

	/**
	 * Drive is told only when a new row was actually inserted and the adapter is enabled; the
	 * profile goes both to GoogleDriveService and to the adapter's record store.
	 */
	public long addProfile(ConferenceProfile profile) {

		long id = addLocalProfile(profile);

		if (id != -1 && GoogleDriveAdapter.getInstance().getEnabled()) {
			GoogleDriveService.addOldFavoriteToDrive(profile);
			addCloudProfile(profile);
		}

		return id;
	}

	/**
	 * Deletes by the profile's id, then drops it from the bucket of its name's first letter; the
	 * cached element is found by code, and an emptied bucket is removed so the key set lists only
	 * letters that have profiles.
	 */
	public boolean removeLocalProfile(ConferenceProfile profile) {
		boolean success = false;
		if (profile != null) {
			try {
				m_dbHelper.open();
				success = m_dbHelper.deleteObject(profile.getID());
				if (success) {
					String key = getKey(profile.getName().toString());
					if (m_favorites.containsKey(key)) {
						TreeSet<ConferenceProfile> fav = m_favorites.get(key);
						fav.remove(profile);
						if (fav.size() == 0) {
							m_favorites.remove(key);
						}
					}
				}
			} catch (SQLException e) {

			} finally {
				m_dbHelper.close();
			}

		}
		return success;
	}

	public boolean removeCloudProfile(ConferenceProfile profile) {

		String id = serializeProfilePrimaryKey(profile);

		GoogleDriveAdapter.getInstance().recordRemoved(
				"profiles", id);

		return true;
	}

	/**
	 * Drive is updated only after a successful local delete and only while the adapter is enabled.
	 */
	public boolean removeProfile(ConferenceProfile profile) {
		boolean localSuccess = removeLocalProfile(profile);
		if (localSuccess && GoogleDriveAdapter.getInstance().getEnabled()) {
			GoogleDriveService.deleteFavoriteInDrive(profile);
			removeCloudProfile(profile);
		}

		return localSuccess;

	}
	
	/**
	 * Deletes the row by id, then scans every bucket for the cached profile with that id to drop
	 * it and its Drive record; if no cached profile has the id only the row goes. Negative ids
	 * return false without touching the database.
	 */
	public boolean removeProfile(long id) {
		ConferenceProfile profile = new ConferenceProfile();
		TreeSet<ConferenceProfile> fav = new TreeSet<ConferenceProfile>();
		String key = new String();
		boolean success = false;
		if (id >= 0) {
			try {
				m_dbHelper.open();
				success = m_dbHelper.deleteObject(id);
				if (success) {
					boolean bEnd = false;
					Set<Map.Entry<String, TreeSet<ConferenceProfile>>> favSet = m_favorites
							.entrySet();

					Iterator<Map.Entry<String, TreeSet<ConferenceProfile>>> iter = favSet
							.iterator();

					// bEnd ends the outer loop once found, so fav and key still refer to the
					// bucket holding the match.
					while (iter.hasNext() && !bEnd) {

						Map.Entry<String, TreeSet<ConferenceProfile>> entry = iter
								.next();

						fav = entry.getValue();
						key = entry.getKey();

						Iterator<ConferenceProfile> it = fav.iterator();
						while (it.hasNext()) {
							ConferenceProfile current = it.next();
							if ((id == current.getID())) {
								bEnd = true;
								profile = current;
								break;
							}
						}
					}

					if (bEnd && fav != null) {
						fav.remove(profile);
						if (fav.size() == 0) {
							m_favorites.remove(key);
						}
						if(GoogleDriveAdapter.getInstance().getEnabled()){
							GoogleDriveAdapter.getInstance().recordRemoved("profiles",
						    		serializeProfilePrimaryKey(profile));
						}
					}
				}
			} catch (SQLException e) {

			} finally {
				m_dbHelper.close();
			}

		}
		return success;
	}

	/**
	 * Updates the row at newProfile's id. The cache changes only when the old name's bucket
	 * exists: the old entry is removed by code and the new one filed under its own name's letter,
	 * so a rename from "Anna" to "Bert" moves it from A to B. oldProfile is read before the null
	 * check, so it must not be null.
	 */
	public boolean editLocalProfile(ConferenceProfile newProfile,
			ConferenceProfile oldProfile) {
		Name oldName = oldProfile.getName();
		boolean success = false;
		if (newProfile != null) {
			try {
				m_dbHelper.open();
				success = m_dbHelper.updateObject(newProfile.getID(),
						newProfile);
				if (success) {
					String key = getKey(oldName.toString());
					if (m_favorites.containsKey(key)) {
						TreeSet<ConferenceProfile> fav = m_favorites.get(key);
						fav.remove(oldProfile);
						if (fav.size() == 0) {
							m_favorites.remove(key);
						}

						addOrInsertProfile(newProfile);
					}
				}
			} catch (SQLException e) {

			} finally {
				m_dbHelper.close();
			}
		}
		return success;

	}

	/**
	 * Records are keyed by conference code, so a changed code is sent as a rename from the old key
	 * to the new one and an unchanged code as a plain change.
	 */
	public boolean editCloudProfile(ConferenceProfile newProfile,
			ConferenceProfile oldProfile) {
		String newId = serializeProfilePrimaryKey(newProfile);
		String oldId = serializeProfilePrimaryKey(oldProfile);

		byte[] serialized = newProfile.serialize("|").getBytes();

		if (newId.equals(oldId)) {
			GoogleDriveAdapter.getInstance().recordChanged(
					"profiles", newId, serialized);
		} else {
			GoogleDriveAdapter.getInstance().recordChangedAndRenamed(
					"profiles", oldId, newId, serialized);
		}

		return true;
	}

	/**
	 * Drive is updated only when the local update succeeded and the adapter is enabled.
	 */
	public boolean editProfile(ConferenceProfile newProfile,
			ConferenceProfile oldProfile) {

		boolean successLocal = editLocalProfile(newProfile, oldProfile);

		if (successLocal && GoogleDriveAdapter.getInstance().getEnabled()) {
			GoogleDriveService.editFavoriteInDrive(newProfile);
			editCloudProfile(newProfile, oldProfile);
		}

		return successLocal;
	}

	/**
	 * Returns the first character upper-cased, so "anna" gives "A"; for an empty or null string
	 * substring fails and the caught exception leaves the empty result.
	 */
	private String getKey(String str) {
		String result = new String();
		try {
			result = str.substring(0, 1).toUpperCase();
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Returns the live cache map without reloading, so any change a caller makes to it changes the
	 * cache.
	 */
	public TreeMap<String, TreeSet<ConferenceProfile>> getCurrentProfiles() {
		return m_favorites;
	}

	public TreeMap<String, TreeSet<ConferenceProfile>> getProfiles(
			String searchText) {

		String selection = null;

		// Quotes are doubled, so O'Neil becomes fullname like '%O''Neil%'.
		if (searchText != null && searchText.length() > 0) {
			// quotes are doubled so the text stays inside the SQL literal
			selection = "fullname" + " like " + "'%"
					+ searchText.replace("'", "''") + "%'";

		}

		try {

			// The test compares String references, so a different String object with the same text
			// still reloads; the cache is cleared first so it then holds only matching rows.
			if (m_lastSearchedFavoritesString != searchText
					|| m_favorites.isEmpty()) {
				m_favorites.clear();
				loadProfiles(selection);
				m_lastSearchedFavoritesString = searchText;

			}

		} catch (SQLException e) {
		}

		return m_favorites;
	}

	/**
	 * Method that loads all the profiles
	 * @param searchText  where clause
	 * @throws SQLException
	 */
	public void loadProfiles(String searchText) throws SQLException {
		// open is called before the try, so close in the finally runs only after a successful
		// open.
		m_dbHelper.open();
		try {
		String whereClause = new String();
		if (searchText == null || "".equals(searchText)) {
			whereClause = "";
		} else {
			whereClause = searchText;
		}

		// The parameter is used as a ready SQL condition, such as the fullname like clause built
		// by getProfiles; null and "" both mean no filter.
		Cursor cursor = m_dbHelper.fetchAllObjects(whereClause, null);
		if (cursor != null) {

			try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column;
					// the catch below skips that row and the loop moves on.
					int row_id = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));

					String firstName = cursor.getString(cursor
							.getColumnIndexOrThrow("firstname"));
					String lastName = cursor.getString(cursor
							.getColumnIndexOrThrow("lastname"));

					String phone = cursor.getString(cursor
							.getColumnIndexOrThrow("phone"));

					String notes = cursor.getString(cursor
							.getColumnIndexOrThrow("notes"));

					String code = cursor
							.getString(cursor
									.getColumnIndexOrThrow("conference"));
					
					int accountid = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("accountid"));
					
					Name fullName = new Name(firstName, lastName);

					// PhoneNoteLabel~#countryCode~# number
					String[] phoneNode = phone
							.split("~#");

					Phone phoneNumber = new Phone();
					// Parts are applied by position, so "Office~#1~#555" gives label Office,
					// country code 1 and number 555; text without separators sets only the label,
					// and parts past the third are ignored.
					for (int i = 0; i < phoneNode.length; i++) {
						switch (i) {
						case 0: // label
							phoneNumber.setLabel((phoneNode[i]));
							break;
						case 1: // countryCode
							phoneNumber.setCountryCode((phoneNode[i]));
							break;
						case 2: // number
							phoneNumber.setNumber((phoneNode[i]));
							break;

						}
					}

					ConferenceProfile profile = new ConferenceProfile(
							fullName, phoneNumber, code, notes, accountid);
					profile.setID(row_id);

					// Adds to the existing cache without clearing it; callers that want only the
					// filtered rows clear m_favorites first.
					addOrInsertProfile(profile);

				} catch (IllegalArgumentException e) {
				}
				cursor.moveToNext();
			}
			} finally {
				cursor.close();
			}
		}
		} finally {
			m_dbHelper.close();
		}
	}
	
	
	/**
	 * Method that loads all the history
	 * @param searchText  where clause
	 * @throws SQLException
	 */
	public void loadHistory(String searchText) throws SQLException {
		// Same open, cursor and skip-bad-row handling as loadProfiles, building each history from
		// a profile plus start and end dates read from the row.
		m_historyDBHelper.open();
		try {
		String whereClause = new String();
		if (searchText == null || "".equals(searchText)) {
			whereClause = "";
		} else {
			whereClause = searchText;
		}

		Cursor cursor = m_historyDBHelper.fetchAllObjects(whereClause, null);
		if (cursor != null) {

			try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					int row_id = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));

					String firstName = cursor.getString(cursor
							.getColumnIndexOrThrow("firstname"));
					String lastName = cursor.getString(cursor
							.getColumnIndexOrThrow("lastname"));

					String phoneNumber = cursor.getString(cursor
							.getColumnIndexOrThrow("phone"));

					String notes = cursor.getString(cursor
							.getColumnIndexOrThrow("notes"));

					String conferenceCode = cursor
							.getString(cursor
									.getColumnIndexOrThrow("conference"));
					
					// Start and end are stored as epoch milliseconds and turned back into Dates
					// below.
					long startDate = cursor
							.getLong(cursor
									.getColumnIndexOrThrow("startdate"));
					
					long endDate = cursor
							.getLong(cursor
									.getColumnIndexOrThrow("enddate"));
					
					int accountid = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("accountid"));
					
					Name fullName = new Name(firstName, lastName);

					// PhoneNoteLabel~#countryCode~# number
					String[] phoneNode = phoneNumber
							.split("~#");

					Phone phone = new Phone();
					for (int i = 0; i < phoneNode.length; i++) {
						switch (i) {
						case 0: // label
							phone.setLabel((phoneNode[i]));
							break;
						case 1: // countryCode
							phone.setCountryCode((phoneNode[i]));
							break;
						case 2: // number
							phone.setNumber((phoneNode[i]));
							break;

						}
					}

					ConferenceProfile profile = new ConferenceProfile(
							fullName, phone, conferenceCode, notes, accountid);

					Date startParsedDate = new Date();
					startParsedDate.setTime(startDate);

					Date endParsedDate = new Date();
					endParsedDate.setTime(endDate);
					
					ConferenceHistory history = new ConferenceHistory(profile,
							startParsedDate, endParsedDate,accountid);
					history.setID(row_id);

					// The cache is not cleared, and a row whose start time equals a cached entry's
					// compares as equal and is not added, so repeated loads do not duplicate
					// history.
					m_history.add(history);

				} catch (IllegalArgumentException e) {
				}
				cursor.moveToNext();
			}
			} finally {
				cursor.close();
			}
		}
		} finally {
			m_historyDBHelper.close();
		}
	}

	
	/**
	 * Runs only while Drive sync is off and only once per process. Every history starting before
	 * the cutoff, three months back from now at the same day and time, is flagged and removed in
	 * one batch.
	 */
	public void cleanHistory() {
		if (!GoogleDriveAdapter.getInstance().getEnabled() && !m_cleaned) {
			m_cleaned = true;
			List<ConferenceHistory> histories = new ArrayList<ConferenceHistory>();
			Long dateNow = System.currentTimeMillis();

			Calendar calendarLatest = Calendar.getInstance(Locale.ENGLISH);
			calendarLatest.setTimeInMillis(dateNow);

			Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
			// roll changes the month without carrying into the year.
			calendar.roll(Calendar.MONTH, HISTORY_MAX_AGE_MONTHS);

			// January to March roll to month index 9 to 11, so the year is moved back by hand:
			// February rolls to November and the year drops by one, while May rolls to February of
			// the same year.
			if (calendar.get(Calendar.MONTH) > 8)
				calendar.roll(Calendar.YEAR, -1);

			Iterator<ConferenceHistory> itrHis = m_history.iterator();
			while (itrHis.hasNext()) {
				ConferenceHistory history = itrHis.next();
				
				Long startDateLong = history.getStartDate().getTime();
				Calendar calendaDate = Calendar.getInstance(Locale.ENGLISH);
				calendaDate.setTimeInMillis(startDateLong);
				Log.i("history cleanup",
						"the start date = "
								+  DateFormat.format("MM-dd-yyyy HH:24", calendaDate).toString());
				if (calendaDate.before(calendar)) {

					Log.i("history cleanup", "ready to remove = "
							+ startDateLong);
					histories.add(history);
					history.setToDelete(true);

				}
			}
			if (!histories.isEmpty()) {
				// One batch delete removes the rows, the cache entries and, when enabled, the
				// Drive copies.
				removeLocalHistories(histories);
			}
		}

	}

	/**
	 * Reloads before returning the live set, so rows written by other paths are included.
	 */
	public TreeSet<ConferenceHistory> getHistory() {
		loadHistory(null);
		return m_history;
	}

	/**
	 * Files each history, optionally filtered by name or code, into the this-week, one-week,
	 * two-weeks or older bucket by calendar weeks between its start and now, and returns the
	 * shared grouping map.
	 */
	@SuppressLint("DefaultLocale")
	public TreeMap<String, TreeSet<ConferenceHistory>> getHistoryFromNow(
			Context context, String searchStr) {
		// get the current date
		Calendar calNow = new GregorianCalendar();

		Calendar calConfHis = new GregorianCalendar();

		THIS_WEEK = "A" + context.getString(R.string.ThisWeek);
		ONE_WEEK_AGO = "B" + context.getString(R.string.txtOneWeekAgo);
		TWO_WEEKS_AGO = "C" + context.getString(R.string.CalendarTwoWeeksAgo);
		OLDER = "D" + context.getString(R.string.txtOlder);

		// Cleanup runs before grouping so expired entries do not show up in any bucket.
		cleanHistory();

		m_historyNow.clear();
		String conferenceName = "";
		String confereceCode = "";
		for (ConferenceHistory history : m_history) {

			// filter by name or conference code
			if (searchStr != null) {
				// make sure is no empty
				if (searchStr.length() > 0) {
					// filter
					conferenceName = history.getProfile().getName().toString()
							.toLowerCase(Locale.getDefault());
					confereceCode = history.getProfile().getConferenceCode();

					// The name is matched case-insensitively, the conference code exactly as
					// typed.
					if ((!conferenceName.contains(searchStr
							.toLowerCase(Locale.getDefault())))
							&& (!confereceCode.contains(searchStr))) {
						// there was no match, so continue
						continue;
					}
				}
			}

			calConfHis.setTime(history.getStartDate());

			// Weeks come from the default GregorianCalendar, so the boundaries follow the
			// device locale's first day of the week.
			// number of weeks between now and the stored week
			int diffWeeks = weeksBetween(calNow, calConfHis);

			// check to see if the current week matches with
			// the week that was stored
			if (diffWeeks == 0) {
				addOrInsertHistory(THIS_WEEK, history);
				continue;
			} else {
				// an earlier week
				if (diffWeeks > 0) {
					// 1 goes to ONE_WEEK_AGO, 2 to TWO_WEEKS_AGO, anything larger to OLDER.
					insertRecordBasedOnWeek(diffWeeks, history);
					continue;

				} else {
					// a later week, filed under older
					diffWeeks = diffWeeks + ALL_WEEKS;
					insertRecordBasedOnWeek(diffWeeks, history);
					continue;
				}
			}
		}

		return m_historyNow;
	}

	/**
	 * Builds a name-sorted map from profile to a usage count: histories matching the search are
	 * grouped by lower-cased name and counted, each favorite matching the same text adds one to
	 * its group or enters with count 1. With a null or empty search no history is grouped, so
	 * every favorite comes back with count 1.
	 */
	@SuppressLint("DefaultLocale")
	public LinkedHashMap<ConferenceProfile, Integer> getHistoryFromNowWithProfiles(
			Context context, String searchStr) {
		
		//Temp variable to store the profile with the count of conferences
		LinkedHashMap<ConferenceProfile, Integer> profileHistoryCountTempStore = new LinkedHashMap<ConferenceProfile, Integer>();
		
		// clean up the history from now
		m_historyNow.clear();
		
		String conferenceName = "";
		String confereceCode = "";
		for (ConferenceHistory history : m_history) {

			// filter
			conferenceName = history.getProfile().getName().toString()
					.toLowerCase(Locale.getDefault());
			confereceCode = history.getProfile().getConferenceCode();
					
			// only matching histories are grouped, nothing without a search
			if(searchStr != null){
				// make sure is no empty
				if (searchStr.length() > 0) {
					
					if(conferenceName != null && confereceCode!=null){
	    				
	    				if (((conferenceName.contains(searchStr
	    						.toLowerCase(Locale.getDefault())))
	    						|| (confereceCode.contains(searchStr)))) {
	    					
	    					addOrInsertHistory(conferenceName, history);
	    				}
	    				
	    			}
				}
			}
		}
		
		//Get from the sorted TreeSet data
		Iterator<?> histIt = m_historyNow.entrySet().iterator();
		// Each group is newest first, so first() supplies the profile shown and its latest start
		// and history id, and the count is how many histories share that lower-cased name.
		while (histIt.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, TreeSet<ConferenceHistory>> entryHist = (Map.Entry<String, TreeSet<ConferenceHistory>>) histIt.next();
		    TreeSet<ConferenceHistory> valueHist = entryHist.getValue();
		    ConferenceProfile conferenceProfile = valueHist.first().getProfile();
		    
		    if(valueHist.first().getStartDate()!=null){
		    	conferenceProfile.setLastUsed(valueHist.first().getStartDate());
		    	conferenceProfile.setLastHistoryID(valueHist.first().getID());
		    }
		    
		    //Add the temp store with the profiles with its respective history size to know its conference counts
		    profileHistoryCountTempStore.put(conferenceProfile, valueHist.size());
		}
		
				
		// temp store
		Map<ConferenceProfile, Integer> profileTemp = new HashMap<ConferenceProfile, Integer>();
		// Matching below runs against this snapshot, so favorites put into the result map later
		// are never matched against.
		profileTemp.putAll(profileHistoryCountTempStore);
		
		String selection = null;

		if (searchStr != null && searchStr.length() > 0) {
			// quotes are doubled so the text stays inside the SQL literal
			String escapedSearch = searchStr.replace("'", "''");
			// Favorites are filtered by name or code, so "42" gives fullname like '%42%' OR
			// conference like '%42%'.
			selection = "fullname" + " like " + "'%"
					+ escapedSearch + "%' OR " + "conference" + " like " + "'%"
					+ escapedSearch + "%'";

		}

		try {

			// Same reference test as getProfiles; the cache is cleared so only favorites matching
			// the search are walked below.
			if (m_lastSearchedFavoritesString != searchStr
					|| m_favorites.isEmpty()) {
				m_favorites.clear();
				loadProfiles(selection);
				m_lastSearchedFavoritesString = searchStr;

			}

		} catch (SQLException e) {
			Log.d("profile error", "ERROR: Failed to run Post request. " + e);
		}

		Set<String> keyFavSet = m_favorites.keySet();
		// Get an iterator
		@SuppressWarnings("rawtypes")
		Iterator keyFavIt = keyFavSet.iterator();
				
		while (keyFavIt.hasNext()) {
			
			String keyFav = (String) keyFavIt.next();
			
			TreeSet<ConferenceProfile> me = m_favorites.get(keyFav);
			
			for (ConferenceProfile conProfile : me ) {
				
			Logger.defaultLogger.log("mm.*.debug",
					"favorite found --> {0}", conProfile.getConferenceCode());
			
			Logger.defaultLogger.log("mm.*.debug",
					"favorite found --> {0}", conProfile.getName().toString());
			
			Set<ConferenceProfile> profileTempSet = profileTemp.keySet();	
			
			//Get profileTempSet as an Array
			ConferenceProfile[] profileList = profileTempSet.toArray(new ConferenceProfile[profileTempSet.size()]);
			
			int j = 0;
			int count = 0;
			boolean found = false;
			ConferenceProfile conProf;
			
			
			for (j = 0; j < profileList.length; j++){
				conProf = profileList[j];
											
				Logger.defaultLogger.log("mm.*.debug",
							"conf code found --> {0}", conProf.getConferenceCode());
					
					Logger.defaultLogger.log("mm.*.debug",
							"conf code found --> {0}", conProf.getName().toString());
					
					
					// A favorite matches a grouped profile when both the code and the name values
					// agree; that group's count then grows by one.
					if((conProfile.getConferenceCode().equals(conProf.getConferenceCode())) &&
							(	conProf.getName().valueEquals(conProfile.getName())
									)){
						
						count = profileHistoryCountTempStore.get(conProf);
						
						Logger.defaultLogger.log("mm.*.debug",
								"conf code matched old count --> {0}", count);
						
						
						// the favorite itself counts once more
						count = count + 1;
						
						profileHistoryCountTempStore.put(conProf, count);
						
						
						Logger.defaultLogger.log("mm.*.debug",
								"conf code matched --> {0}, new count {1}", conProfile.getConferenceCode(),count);
						
						found = true;
						
						break;
						
					}
					
			}
			
			// favorites without history are added with a count of one
			if (!found) {
				profileHistoryCountTempStore.put(conProfile, 1);
				Logger.defaultLogger.log("mm.*.debug",
						"conf code added --> {0}", conProfile.getConferenceCode());
			}
			}
			}
			
			
		//Force to sort based on name
		List<Map.Entry<ConferenceProfile, Integer>> sortedMapConfs = new ArrayList<Map.Entry<ConferenceProfile, Integer>>(profileHistoryCountTempStore.entrySet());
		
		  //sort elements based on given sort order
		Collections.sort(sortedMapConfs, new Comparator<Map.Entry<ConferenceProfile, Integer>>() {
		        // Orders by the name's string form; Collections.sort is stable, so equal names
		        // keep their earlier order, and the LinkedHashMap built next preserves it.
		        @Override
		        public int compare(Map.Entry<ConferenceProfile, Integer> o1, Map.Entry<ConferenceProfile, Integer> o2) {
		        	String name1 = o1.getKey().getName().toString();
		            String name2 = o2.getKey().getName().toString();
		 
		            return name1.compareTo(name2);
		        }
		    });
		LinkedHashMap<ConferenceProfile, Integer> sortedMapConfsRes = new LinkedHashMap<ConferenceProfile, Integer>();
	
		  //add sorted entries to the map again
		  for (Map.Entry<ConferenceProfile, Integer> entry: sortedMapConfs) {
			  sortedMapConfsRes.put(entry.getKey(), entry.getValue());
	
		  }
		
		return sortedMapConfsRes;
	}
	
	/**
	 * Groups all histories, or those matching the search by name or code, under their lower-cased
	 * name and maps each group's newest profile to its size; the result follows the TreeMap's
	 * alphabetical key order.
	 */
	@SuppressLint("DefaultLocale")
	public LinkedHashMap<ConferenceProfile, Integer> getHistoryFromNowSummary(
			Context context, String searchStr) {
		// map to store the summary
		LinkedHashMap<ConferenceProfile, Integer> profileLastUsed = new LinkedHashMap<ConferenceProfile, Integer>();

		m_historyNow.clear();
		String conferenceName = "";
		String confereceCode = "";
		for (ConferenceHistory history : m_history) {

			conferenceName = history.getProfile().getName().toString()
					.toLowerCase(Locale.getDefault());
			confereceCode = history.getProfile().getConferenceCode();

			// A null or empty search groups every history, so each distinct name appears once.
			if (searchStr != null) {
				// make sure is no empty
				if (searchStr.length() > 0) {
					// filter
					if ((!conferenceName.contains(searchStr
							.toLowerCase(Locale.getDefault())))
							&& (!confereceCode.contains(searchStr))) {
						// there was no match, so continue
						continue;
					}

					// if it matched the two conditions above, then add it to
					// summary
					addOrInsertHistory(conferenceName, history);

				} else {
					// empty, proceed to remove duplicates
					addOrInsertHistory(conferenceName, history);
				}

			} else {

				// empty, proceed to remove duplicates
				addOrInsertHistory(conferenceName, history);
			}

		}

		//Get from the sorted TreeSet data
		Iterator<?> it = m_historyNow.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, TreeSet<ConferenceHistory>> entry = (Map.Entry<String, TreeSet<ConferenceHistory>>) it.next();
		    TreeSet<ConferenceHistory> value = entry.getValue();
		    
		    // The newest history of the group supplies the profile, whose last-used date is set
		    // from that history's start.
		    ConferenceProfile conferenceProfile = value.first().getProfile();
		    
		    if(value.first().getStartDate()!=null)
		    	conferenceProfile.setLastUsed(value.first().getStartDate());
		    
		    
		    profileLastUsed.put(conferenceProfile, value.size());
		    
		}
		
		return profileLastUsed;
	}

	/**
	 * Whole weeks from the week holding then to the week holding now.
	 */
	private static int weeksBetween(Calendar now, Calendar then) {
		// Works on clones so the callers' calendars keep their times.
		Calendar[] starts = { (Calendar) now.clone(), (Calendar) then.clone() };
		for (Calendar start : starts) {
			// Days back to the week's first day, e.g. Wednesday (4) with Sunday (1) first gives (4
			// - 1 + 7) % 7 = 3; then the time is set to midnight.
			int offset = (start.get(Calendar.DAY_OF_WEEK)
					- start.getFirstDayOfWeek() + 7) % 7;
			start.add(Calendar.DAY_OF_MONTH, -offset);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
		}
		long weekMillis = 7L * 24 * 60 * 60 * 1000;
		// Rounding absorbs the hour a daylight-saving change adds or removes between two week
		// starts; a positive result means then lies before now.
		return (int) Math.round((double) (starts[0].getTimeInMillis() - starts[1]
				.getTimeInMillis()) / weekMillis);
	}

	/**
	 * Maps a positive week difference to its bucket label; labels are read at call time, so they
	 * carry the localized text set in getHistoryFromNow.
	 */
	private void insertRecordBasedOnWeek(int diffWeeks,
			ConferenceHistory history) {
		switch (diffWeeks) {
		case 1:
			addOrInsertHistory(ONE_WEEK_AGO, history);
			break;
		case 2:
			addOrInsertHistory(TWO_WEEKS_AGO, history);
			break;

		default:
			addOrInsertHistory(OLDER, history);
			break;
		}
	}

	/**
	 * Each key gets its own set ordered newest first; a history with the same start time as one
	 * already in that set is not added.
	 */
	private void addOrInsertHistory(String key, ConferenceHistory history) {
		if (history != null) {
			if (m_historyNow.containsKey(key)) {
				TreeSet<ConferenceHistory> fav = m_historyNow.get(key);
				fav.add(history);

			} else {
				TreeSet<ConferenceHistory> historyItem = new TreeSet<ConferenceHistory>(
						new HistoryComparator());

				historyItem.add(history);

				m_historyNow.put(key, historyItem);
			}
		}
	}

	/**
	 * Reloads and then uses TreeSet.contains, which goes by HistoryComparator, so any cached
	 * history with the same start millisecond counts as existing.
	 */
	private boolean checkHistoryExistance(ConferenceHistory history) {
		boolean bFound = false;
		loadHistory(null);

		bFound = m_history.contains(history);

		return bFound;
	}

	private ConferenceHistory findHistory(ConferenceHistory match) {
		ConferenceHistory foundHistory = null;
		// In the newest-first set the tail holds entries starting at or before the probe; with
		// starts 300, 200, 100 a probe of 200 gives 200, and a probe of 250 gives 200, which the
		// check below rejects.
		SortedSet<ConferenceHistory> tail = m_history.tailSet(match);
		if (!tail.isEmpty()) {
			foundHistory = tail.first();
			// Verify it is correct
			if (foundHistory != null
					&& foundHistory.getStartDate().getTime() != match
							.getStartDate().getTime())
				foundHistory = null;
		}
		return foundHistory;
	}

	/**
	 * Inserts only when no history with the same start time exists; the new id is set on the
	 * object before it joins the cache.
	 */
	private long addLocalHistory(ConferenceHistory history) {
		long id = -1;

		if (history != null && !checkHistoryExistance(history)) {
			try {

				m_historyDBHelper.open();

				id = m_historyDBHelper.insertObject(history);
				if (id != -1) {
					history.setID(id);
					m_history.add(history);
				}

			} catch (SQLException e) {
			} finally {
				m_historyDBHelper.close();
			}
		}

		return id;
	}

	public boolean addCloudHistory(ConferenceHistory history) {

		// The record key is the start time, so two histories with the same start share one Drive
		// record, matching the cache's duplicate rule.
		String primaryKey = serializeHistoryPrimaryKey(history);
		GoogleDriveAdapter
				.getInstance()
				.recordChanged(
						"history",
						primaryKey,
						history.serialize("|")
								.getBytes());

		return true;

	}

	/**
	 * The local insert always happens; Drive is updated only when the insert produced a row, sync
	 * is enabled and duplicateCheck is true.
	 */
	public long addHistory(ConferenceHistory history, boolean duplicateCheck) {
		long id = addLocalHistory(history);

		if (id != -1 && GoogleDriveAdapter.getInstance().getEnabled()
				&& duplicateCheck) {
			GoogleDriveService.addHistoryToDrive(history);
			addCloudHistory(history);
		}

		return id;
	}

	/**
	 * Deletes the row, finds the cached history by id and drops it from both the main cache and
	 * the grouping map, then removes its Drive copy when sync is enabled. Negative ids return
	 * false without touching the database.
	 */
	public boolean removeHistory(long id) {
		ConferenceHistory history = new ConferenceHistory();
		boolean success = false;
		if (id >= 0) {
			try {
				m_historyDBHelper.open();
				success = m_historyDBHelper.deleteObject(id);
				if (success) {

					Iterator<ConferenceHistory> itr = m_history.iterator();
					while (itr.hasNext()) {
						ConferenceHistory p = itr.next();
						if (p.getID() == id) {
							history = p;
							break;
						}
					}
					m_history.remove(history);

					removeHistoryFromNow(history);

					if (GoogleDriveAdapter.getInstance().getEnabled())
						removeCloudHistory(history);
				}
			} catch (SQLException e) {

			} finally {
				m_historyDBHelper.close();
			}
		}

		return success;
	}

	/**
	 * Stops after the first bucket the history was removed from; buckets left empty are dropped
	 * from the map.
	 */
	private void removeHistoryFromNow(ConferenceHistory history) {
		// remove from the m_historyNow
		if (m_historyNow.size() > 0) {
			Set<Map.Entry<String, TreeSet<ConferenceHistory>>> historyNowSet = m_historyNow
					.entrySet();

			Iterator<Map.Entry<String, TreeSet<ConferenceHistory>>> iter = historyNowSet
					.iterator();

			boolean removed = false;

			while (iter.hasNext()) {

				Map.Entry<String, TreeSet<ConferenceHistory>> entry = iter
						.next();

				TreeSet<ConferenceHistory> historySub = entry.getValue();

				removed = historySub.remove(history);

				if (historySub.size() == 0) {

					m_historyNow.remove(entry.getKey());

				}

				if (removed)
					break;

			}

		}
	}

	/**
	 * Same as removeHistory but leaves Drive untouched, which is what the Drive delete observer
	 * needs.
	 */
	public boolean removeLocalHistory(long id) {
		ConferenceHistory history = new ConferenceHistory();
		boolean success = false;
		if (id >= 0) {
			try {
				m_historyDBHelper.open();
				success = m_historyDBHelper.deleteObject(id);
				if (success) {

					Iterator<ConferenceHistory> itr = m_history.iterator();
					while (itr.hasNext()) {
						ConferenceHistory p = itr.next();
						if (p.getID() == id) {
							history = p;
							break;
						}
					}
					m_history.remove(history);

					removeHistoryFromNow(history);

				}
			} catch (SQLException e) {

			} finally {
				m_historyDBHelper.close();
			}
		}
		return success;
	}
	

	public boolean removeLocalHistories(List<ConferenceHistory> histories) {
		
		List<Long> idAll = new ArrayList<Long>();
		for (ConferenceHistory history : histories) {
			idAll.add(history.getID());
		}
		
		String ids = TextUtils.join(", ", idAll.toArray());
		// For ids 4 and 9 this gives "_id IN (4, 9);".
		String whereClause = String.format("_id IN (%s);", ids);
		
		boolean success = false;
		// An empty list gives an empty id string, so nothing is deleted and false is returned.
		if (!ids.isEmpty()) {
			try {
				m_historyDBHelper.open();
				success = m_historyDBHelper.deleteManyObjects(whereClause);
				if (success) {

					for (ConferenceHistory history : histories) {
						
						m_history.remove(history);
						removeHistoryFromNow(history);
					}

					if (GoogleDriveAdapter.getInstance().getEnabled())
						removeCloudHistories(histories);

				}

			} catch (SQLException e) {

			} finally {
				m_historyDBHelper.close();
			}

		}
		return success;
	}

	public boolean removeCloudHistory(ConferenceHistory history) {

		// The history goes both to GoogleDriveService and to the adapter's record store under its
		// start-time key.
		GoogleDriveService.deleteHistoryInDrive(history);

		GoogleDriveAdapter.getInstance().recordRemoved(
				"history",
				serializeHistoryPrimaryKey(history));

		return true;
	}

	public boolean removeCloudHistories(List<ConferenceHistory> histories) {
		// Only GoogleDriveService gets the batch.
		GoogleDriveService.deleteHistoriesInDrive(histories);

		return true;
	}
	
	/*
	 * Find the specific history instance in the cached
	 * array
	 */
	public ConferenceHistory getHistoryById(long id){
		
		// Linear scan of the cache without reloading, so rows not yet loaded are not found.
		Iterator<ConferenceHistory> itrfavProfiles = m_history.iterator();
		ConferenceHistory historyProfile = null;
		
		while (itrfavProfiles.hasNext()) {
			historyProfile = itrfavProfiles.next();
			if ((id == historyProfile.getID())) {
				return historyProfile;	
			}
		}	
		
		return null;
	}
	
	/*
	 * Find the specific history instance in the cached
	 * array
	 */
	public ConferenceHistory getLastHistoryByCode(String code){
		
		// The cache is newest first, so the first code match is the history with the latest start.
		Iterator<ConferenceHistory> itrfavProfiles = m_history.iterator();
		ConferenceHistory historyProfile = null;
		
		while (itrfavProfiles.hasNext()) {
			historyProfile = itrfavProfiles.next();
			if ((historyProfile.getProfile().getConferenceCode().equals(code))) {
				return historyProfile;	
			}
		}	
		
		return null;
	}

	public ConferenceProfile getProfileByIdFromCache(long id) {
		ConferenceProfile compProfile = null;
		
		// Ids of zero or below return null without scanning.
		if (id <= 0)
			return compProfile;

		
		Set<Map.Entry<String, TreeSet<ConferenceProfile>>> favSet = m_favorites
				.entrySet();

		
		Iterator<Map.Entry<String, TreeSet<ConferenceProfile>>> iter = favSet
				.iterator();
		

		while (iter.hasNext()) {
			
			Map.Entry<String, TreeSet<ConferenceProfile>> entry = iter.next();
			
			//Get the favorites list
			TreeSet<ConferenceProfile> fav = entry.getValue();
			
			//Loop through the favorites list
			for (Iterator<ConferenceProfile> localIterator = fav.iterator(); localIterator.hasNext();)
	        {
				ConferenceProfile favConfProfile = localIterator.next();
				
	        
	        	//Check to see if the ids are equal
	            if (id == favConfProfile.getID()) {
		            compProfile = favConfProfile;
		            // break leaves only the inner loop; the outer loop goes on over the remaining
		            // buckets.
		            break;
	            }
	        }
			
		}

		return compProfile;
	}

	public void registerGoogleDriveHandlers(GoogleDriveAdapter googleDrive) {
		// The table names here are the ones used in recordChanged and recordRemoved calls, so each
		// observer receives its own table's changes.
		googleDrive.registerDriveChangeObserver(
				"profiles",
				m_profilesGoogleDriveHandler);
		googleDrive.registerDriveChangeObserver(
				"history", m_historyGoogleDriveHandler);
	}

	public void unregisterGoogleDriveHandlers(GoogleDriveAdapter googleDrive) {
		googleDrive
				.unregisterDriveChangeObserver("profiles");
		googleDrive
				.unregisterDriveChangeObserver("history");

	}

	public static boolean clearAllHistoryForAllAccounts() {
		// Uses its own adapter instead of the manager's, so it works without an instance and
		// leaves the caches untouched.
		HistoryDBAdapter dbAdapter = new HistoryDBAdapter(
				"history",
				HistoryDbTable.getAllColumns());

		boolean bClear = false;
		try {
			dbAdapter.open();

			bClear = dbAdapter.deleteManyObjects("");
		} catch (SQLException e) {

		} finally {
			dbAdapter.close();
		}

		return bClear;
	}

	public static boolean removeAllProfilesForAllAccounts() {
		FavoritesDBAdapter dbAdapter = new FavoritesDBAdapter(
				"favorites",
				FavoritesDbTable.getAllColumns());

		boolean removed = false;
		try {
			dbAdapter.open();

			removed = dbAdapter.deleteManyObjects("");
		} catch (SQLException e) {
			Log.d("profile error", "ERROR: Failed to run Post request. " + e);
		} finally {
			dbAdapter.close();
		}

		return removed;
	}

	public static String serializeProfilePrimaryKey(ConferenceProfile profile) {
		// Profile records on Drive are keyed by conference code, matching the cache's
		// one-profile-per-code rule.
		return profile.getConferenceCode();
	}

	public static String serializeHistoryPrimaryKey(ConferenceHistory history) {
		// The start time in epoch milliseconds as decimal text, e.g. 86400000 gives "86400000".
		return Long.toString(history.getStartDate().getTime());
	}

	public ConferenceProfile getProfileMatching(String code) {
		ConferenceProfile retval = null;
		// loadProfiles treats "" like null, so the full table is merged into the cache; the search
		// then stops at the first code match in letter order.
		loadProfiles("");
		TreeMap<String, TreeSet<ConferenceProfile>> favProfiles = getCurrentProfiles();
		Iterator<String> key = favProfiles.keySet().iterator();
		while (retval == null && key.hasNext()) {
			TreeSet<ConferenceProfile> currSet = favProfiles.get(key.next());
			Iterator<ConferenceProfile> profItr = currSet.iterator();
			while (retval == null && profItr.hasNext()) {
				ConferenceProfile currProfile = profItr.next();
				if (currProfile.getConferenceCode().equals(code)) {
					retval = currProfile;
				}
			}
		}
		return retval;
	}

	/**
	 * This data is used for testing only
	 * 
	 */
	public void createTestHistory() {
		ConferenceProfile profile = new ConferenceProfile();
		Name fullName= new Name("Test", "Data");
		profile.setName(fullName);
		profile.setConferenceCode("2884436048");
		
		Long dateNow = System.currentTimeMillis();

		Date date= new Date(dateNow);
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(date);
		// Starts four months back and steps one day per record, so the 120 start dates run from
		// about four months ago to about now and span the three-month cleanup cutoff.
		calendar.add(Calendar.MONTH, -4);
		
		for (int i = 0; i < 120; i++) {
			
			Log.i("mm.history.test", "history test --> " + (i + 1));
			
			ConferenceHistory history = new ConferenceHistory();
			history.setProfile(new ConferenceProfile());
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			history.setStartDate(calendar.getTime());
			
			
			Log.i("mm.history.test", "history test adding --> " + history.getStartDate().toString());
			
							
			// Each call reloads the table before inserting; distinct start days keep every record
			// from being treated as a duplicate.
			addLocalHistory(history);

		}
		
		
	}
	
	public boolean clearHistory(){
		return true;
	}
	
	public boolean removeAllProfiles(){
		return true;
	}
		

}
