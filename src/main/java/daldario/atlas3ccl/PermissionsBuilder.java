package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.util.ArgumentChecks;
import daldario.atlas3ccl.protocol.AtlasMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Initially built from a {@link Permissions} object, then modified and used to
 * call {@link Permissions#replacePermissions(PermissionsBuilder)}.
 * <p>
 * 
 * This class is NOT thread safe! All uses of {@link PermissionsBuilder} should
 * be considered for their thread safety, using this object or on the result of
 * {@link #getPermissions()}.
 * 
 */
public class PermissionsBuilder {
	/**
	 * Cache a single INT object for default Permission.NONE.getValue(); value.
	 */
	private final static Integer s_INT_PERM_NONE = Permission.NONE.getValue();

	/**
	 * <p>
	 * The map of permissions contained in this builder object. This map is exposed
	 * in {@link #getPermissions()}, thus it must not be modified.
	 * </p>
	 */
	private final Map<Member, Integer> m_mapPermissions;

	/**
	 * Creates an empty {@link PermissionsBuilder}.
	 */
	public PermissionsBuilder() {
      // This constructor uses a HashMap; the other constructors use a ConcurrentHashMap.
      m_mapPermissions = new HashMap<Member, Integer>();
    }

	/**
	 * Constructs this {@link PermissionsBuilder} with a freshly allocated map and
	 * adds the given entries. Entries with null keys are ignored; null values are
	 * stored as {@link Permission#NONE}.
	 *
	 * @param map The key/value pairs of (Member --&gt; Integer)s to add to the
	 *            builder.
	 */
	public PermissionsBuilder(Map<Member, Integer> map) {
      // The fresh map is filled through addPermissions, so null keys are dropped and null values
      // become NONE before they reach ConcurrentHashMap, which rejects nulls.
      m_mapPermissions = new ConcurrentHashMap<>();
      addPermissions(map);
    }

	/**
	 * Constructs a builder for the given Permissions object, copying all the
	 * permissions into the builder. This instance can be edited and then used to
	 * call {@link Permissions#replacePermissions(PermissionsBuilder)} to modify the
	 * permissions.
	 *
	 * @param perms The current permissions of the object that you want to modify.
	 */
	public PermissionsBuilder(Permissions perms) {
      m_mapPermissions = new ConcurrentHashMap<>();
      
      // Takes a snapshot of the current entries; later changes to perms are not seen by this
      // builder. Filling through addPermissions applies the same null handling as the other
      // constructors.
      Map<Member, Integer> mapTemp = new HashMap<>();
      AtlasIterator<Member, Integer> itPerms = perms.getPermissionIterator();
      while(itPerms.hasNext()) {
    	  AtlasIterator.Item<Member, Integer> item = itPerms.next();
    	  mapTemp.put(item.key, item.value);
      }
      addPermissions(mapTemp);
    }

	/**
	 * Copy constructor - constructs a new builder by taking the entries in the
	 * given builder.
	 *
	 * @param other The other builder.
	 */
	public PermissionsBuilder(PermissionsBuilder other) {
      // The other builder's map is copied, not shared, so edits on either side stay separate.
      this(other.getPermissions());
    }

	/**
	 * Takes the given {@link Permissions} and merges them into the this instance's
	 * map, where each value in the given map overrides a value (if it exists) in
	 * the current map for a given {@link Member}. Entries with a null key are
	 * skipped; a null value is stored as {@link Permission#NONE}.
	 *
	 * @param _mapPerms The map of {@link Member}&rarr;{@link Integer} permissions
	 *                  mappings to add. Must not be null.
	 */
	public void addPermissions(Map<Member, Integer> _mapPerms) {
      ArgumentChecks.checkNotNull(_mapPerms, "mapPerms");
      
		for(Map.Entry<Member, Integer> entry : _mapPerms.entrySet()) {
			Member member = entry.getKey();
			// Null keys are skipped without any log entry.
			if(member != null) {
				Integer perm = entry.getValue();
				if(perm == null) {
					// A null value keeps the entry with NONE. This differs from setPermission,
					// which removes the entry when given NONE.
					perm = s_INT_PERM_NONE;
				}
				// An existing entry for the same member is overwritten.
				m_mapPermissions.put(member, perm);
			}
		}
	}

	/**
	 * Takes the given map and overwrites all permissions into this instance's map.
	 * 
	 * Time complexity: as fast as {@link #addPermissions(Map)}.
	 * 
	 * @param _mapPerms The map of {@link Member}&rarr;{@link Integer} permissions
	 */
	public void replacePermissions(Map<Member, Integer> _mapPerms) {
      // The map is cleared first. Passing this builder's own getPermissions() map therefore leaves
      // the builder empty, and a null map is rejected only after the builder has been cleared.
      m_mapPermissions.clear();
      addPermissions(_mapPerms);
    }

	/**
	 * Sets the permissions of the given {@link Member} to the given int value.
	 *
	 * @param member The {@link Member} whose permissions will be set/modified. Must
	 *               not be null.
	 * @param perm   The new permissions bits for the given {@link Member}. Use
	 *               {@link Permission} for best results. Setting
	 *               {@link Permission#NONE} removes the {@link Member}'s entry.
	 */
	public void setPermission(Member member, int perm) {
      ArgumentChecks.checkNotNull(member, "member");
      
      // Removing the entry instead of storing NONE leaves the member out of toArrayForJSON.
      // Replacing permissions with this builder then drops the member entirely. getPermission
      // still returns NONE for it.
      if(perm == Permission.NONE.getValue()) {
    	  // why waste a slot?
    	  m_mapPermissions.remove(member);
      } else {
    	  m_mapPermissions.put(member, perm);
      }
	}

	/**
	 * Sets the permissions of the given {@link Member} to the given
	 * {@link Permission} value.
	 * 
	 * @param member The {@link Member} to set permissions against.
	 * @param perm   The {@link Permission} to set.
	 */
	public void setPermission(Member member, Permission perm) {
      setPermission(member, perm.getValue());
    }

	/**
	 * Returns the permission bits for the given {@link Member}.
	 * 
	 * @param member the {@link Member} to test. Must not be null.
	 * @return The permission bits of the given {@link Member} as an integer.
	 *         Returns {@link Permission#NONE} if not present in the map of
	 *         permissions.
	 */
	public int getPermission(Member member) {
      Integer value = m_mapPermissions.get(member);
      return (value == null) ? Permission.NONE.getValue() : value;
    }

	/**
	 * Checks if the given {@link Member} has the read permission.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can read. False otherwise.
	 */
	public boolean canRead(Member member) {
      return Permissions.can(m_mapPermissions, member, Permission.READ.getValue());
    }

	/**
	 * Checks if the given {@link Member} has the remove permission.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can remove. False otherwise.
	 */
	public boolean canRemove(Member member) {
      return Permissions.can(m_mapPermissions, member, Permission.REMOVE.getValue());
    }

	/**
	 * Checks if the given {@link Member} can change the permissions.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can set permissions. False otherwise.
	 */
	public boolean canSetPermissions(Member member) {
      return Permissions.can(m_mapPermissions, member, Permission.SETPERM.getValue());
    }

	/**
	 * Checks if the given {@link Member} can update the value.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can update the value; false otherwise.
	 */
	public boolean canUpdate(Member member) {
      return Permissions.can(m_mapPermissions, member, Permission.UPDATE.getValue());
    }

	/*
	 * Package methods...
	 */
	/**
	 * Returns the internal (not a copy) map of the Member -&gt; permission values
	 * for which this instance has been constructed. <em>Not a copy of the map</em>
	 * is returned, but modifying the map will modify the builder.
	 * 
	 * @return The internal map of permissions for this {@link PermissionsBuilder}.
	 *         Not a copy.
	 */
	Map<Member, Integer> getPermissions() {
      return m_mapPermissions;
    }

	/**
	 * Creates a list of maps, one map for each Member, each map containing 2
	 * entries: "who" holds the member's id and "what" its permission bits.
	 * 
	 * @param permissions The permissions to convert for an AtlasMessage.
	 * @return The list of maps for sending as permissions within JSON during a CCL
	 *         call. The map structure is {"who":who.getId(), "what":bits}. If the
	 *         builder is empty, returns a list of size 0.
	 */
	static List<Map<String, Object>> toArrayForJSON(PermissionsBuilder permissions) {
      // Produces one {"who", "what"} map per entry, in the map's unspecified iteration order. Two
      // members give a list of two maps; an empty builder gives an empty list.
      Map<Member, Integer> perms = permissions.getPermissions();
      List<Map<String, Object>> listPermissions = new ArrayList<>();
      
      for(Map.Entry<Member, Integer> entry : perms.entrySet()) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("who", entry.getKey().getId());
        map.put("what", entry.getValue());
        listPermissions.add(map);
      }
      
      return listPermissions;
    }

	/**
	 * Creates a {@link PermissionsBuilder} instance for the given {@link List} of
	 * {@link Map}s, where each entry of the {@link List} contains a member id
	 * called "who" and an {@link Integer} called "what".
	 * <p>
	 * 
	 * This method is tolerant of invalid entries. Invalid entries OR valid entries
	 * for Members that cannot be recognized will be logged as an ERROR and ignored.
	 * An unknown group id ("g" prefix) gets a placeholder {@link UserGroup}.
	 *
	 * @param atlas The Atlas instance to find members.
	 * @param listMap The list of maps of who/what.
	 * @return The {@link PermissionsBuilder}; null if the given list is null.
	 */
	static PermissionsBuilder fromJSONListOfMaps(Atlas atlas, List<Map<String, Integer>> listMap) {
      // A null list yields null, not an empty builder, so callers must handle both cases.
      if(listMap == null) {
        return null;
      }
      Map<Member, Integer> mapTemp = new HashMap<>();
      
      for(Map<String, Integer> map : listMap) {
        String who = AtlasMessage.getFieldAsString(map, "who");
        Integer what = AtlasMessage.getFieldAsInteger(map, "what");
        
        Member member = atlas.idToMember(who);
        // An unknown id starting with "g" is kept under a new placeholder UserGroup. Any other
        // unknown id falls through to the error log below and is dropped.
        if(member == null && who != null && who.startsWith("g")) {
        	// unknown group: keep its entry with a placeholder group
        	member = new UserGroup(atlas, who, "placeholder", "@@placeholder@@");
        }
        // A bad entry is logged and skipped; the remaining entries are still read.
        if(member == null || what == null) {
        	Logger.defaultLogger.log("ccl.error", 
        			"Invalid who/what in permissions. who={0}, what={1}.", who, what);
        } else {
        	// A key seen again replaces the earlier value.
        	mapTemp.put(member, what);
        }
      }

      return new PermissionsBuilder(mapTemp);
    }
}
