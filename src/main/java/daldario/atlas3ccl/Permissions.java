package daldario.atlas3ccl;

import daldario.log.LoggerStringable;
import daldario.util.ArgumentChecks;
import daldario.atlas3ccl.protocol.CCLResult;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The permissions on a given permit object for a {@link Member}. UserGroup
 * permissions are honored for a given ClientSession. There are 4 possible flags
 * for granting permission:
 * 
 * <ul>
 * <li>{@link Permissions#canRead(Member)}</li>
 * <li>{@link #canSetPermissions(Member)}</li>
 * <li>{@link #canRemove(Member)}</li>
 * <li>{@link #canUpdate(Member)}</li>
 * </ul>
 * <p>
 * 
 * The permissions can be read using one of the above 4 boolean methods, or by
 * getPermission(Member).
 * 
 */
public class Permissions implements LoggerStringable {

	/**
	 * The parent that this Permissions object belongs to.
	 */
	private final Permitable m_parentPermitable;

	/**
	 * The permission bits of each {@link Member}, made of {@link Permission}
	 * values.
	 */
	private final ConcurrentHashMap<Member, Integer> m_mapPermissions;

	// package
	Permissions(Permitable parent) {
      // The parent is required because addPermissions and replacePermissions only forward to it.
      ArgumentChecks.checkNotNull(parent, "parent");
      m_parentPermitable = parent;
      m_mapPermissions = new ConcurrentHashMap<>();
    }

	/**
	 * Add permissions. Note that if setting permissions to {@link Permission#NONE}
	 * for a given {@link Member}, it will have no effect on the object other than
	 * an entry will get added to the {@link Permissions} object if not there
	 * already.
	 *
	 * @param builder The {@link PermissionsBuilder} containing the permissions to
	 *                add to the current set of permissions.
	 */
	public CCLResult addPermissions(PermissionsBuilder builder) {
      // Starts from a copy of the current entries and lets the builder's entries override them per
      // member. The merged set then goes to the parent. This map is not changed here; it changes
      // only when the parent later calls _setPermissions.
      PermissionsBuilder curBuilder = new PermissionsBuilder(m_mapPermissions);
      curBuilder.addPermissions(builder.getPermissions());
      return m_parentPermitable.setPermissions(curBuilder);
    }

	/**
	 * Replaces ALL permissions of this object with the given map of permissions.
	 * Current {@link Permissions} can become empty by setting the builder to be an
	 * empty builder.
	 *
	 * @param builder The map of permissions for the object. Must not be null.
	 */
	public CCLResult replacePermissions(PermissionsBuilder builder) {
      // The builder is passed on as is, so an empty builder asks the parent to remove every entry.
      return m_parentPermitable.setPermissions(builder);
    }

	/**
	 * Returns the permission bits for the given {@link Member}.
	 * 
	 * @param member The {@link Member} to test. Must not be null.
	 * @return The permission bits of the given {@link Member} as an integer.
	 *         Returns {@link Permission#NONE} if not present in the map of
	 *         permissions.
	 */
	public int getPermission(Member member) {
      Integer value = m_mapPermissions.get(member);
      return value == null ? Permission.NONE.getValue() : value;
    }

	/**
	 * Checks if the given {@link Member} has the read permission.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can read. False otherwise.
	 */
	public boolean canRead(Member member) {
      return can(m_mapPermissions, member, Permission.READ.getValue());
    }

	/**
	 * Checks if the given {@link Member} has the remove permission.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can remove. False otherwise.
	 */
	public boolean canRemove(Member member) {
      return can(m_mapPermissions, member, Permission.REMOVE.getValue());
    }

	/**
	 * Checks if the given {@link Member} can change the permissions.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can set permissions. False otherwise.
	 */
	public boolean canSetPermissions(Member member) {
      return can(m_mapPermissions, member, Permission.SETPERM.getValue());
    }

	/**
	 * Checks if the given {@link Member} can update the value.
	 * 
	 * @param member The {@link Member} to test.
	 * @return True if the {@link Member} can update the value; false otherwise.
	 */
	public boolean canUpdate(Member member) {
      return can(m_mapPermissions, member, Permission.UPDATE.getValue());
    }

	/**
	 * This check will see if the given {@link Member} can do the given action. A
	 * {@link ClientSession} is granted the permission if any entry of the map
	 * contains that session as a member and has the permission bit set; any other
	 * {@link Member} is looked up directly.
	 *
	 * @param map    The map of {@link Member} to {@link Integer} permission bits.
	 * @param member The {@link Member} to test.
	 * @param perm   The permission to test.
	 * @return True if the {@link Member} has the given permission; false
	 *         otherwise.
	 */
	static boolean can(Map<Member, Integer> map, Member member, int perm) {
      ArgumentChecks.checkNotNull(map, "map");
      ArgumentChecks.checkNotNull(member, "member");
		boolean bResult = false;

		// A session gets a bit through any entry whose key reports it as a member, so a group
		// entry can grant a session a permission. The loop stops at the first match, and its cost
		// grows with the map size.
		if(member instanceof ClientSession) {
			ClientSession session = ((ClientSession) member);
			for(Iterator<Map.Entry<Member, Integer>> iterator = map.entrySet().iterator(); iterator.hasNext() && (!bResult); ) {
				Map.Entry<Member, Integer> entry = iterator.next();
				// Any shared bit counts: with perm 6 and stored bits 2, 6 & 2 is 2, so the check
				// passes.
				bResult = (entry.getKey().hasMember(session) && ((entry.getValue() & perm) != 0));
			}
		} else {
			Integer permissions = map.get(member);
			// Other members match only through their own entry; group membership is not consulted
			// here.
			bResult = (permissions != null) && ((permissions & perm) != 0);
		}
		return bResult;
	}

	/**
	 * @return The key/value {@link Member Member --&gt; Integer} entries as an
	 *         {@link AtlasIterator}.
	 */
	public AtlasIterator<Member, Integer> getPermissionIterator() {
      return new AtlasIterator<>(m_mapPermissions);
    }

	/**
	 * Returns the count of return values from
	 * {@link Permissions#getPermissionIterator()}.<p>
	 * 
	 * Time Complexity: constant.
	 * 
	 * @return The count of return values from the call to
	 *         {@link Permissions#getPermissionIterator()}.
	 */
	public int getPermissionsCount() {
      return m_mapPermissions.size();
    }

	/**
	 * Sets the permissions for this {@link Permissions} map. WARNING THIS IS FOR
	 * INTERNAL USE ONLY!!! This makes an exact copy of the given map *to* the
	 * internal map. No {@link CCLResult} is generated from this; use
	 * {@link #replacePermissions(PermissionsBuilder)} to send the change over the
	 * network.
	 * <p>
	 *
	 * @param builder The new permissions to set. The entire contents of the
	 *                current map will be removed in favor of the contents of the
	 *                new map.
	 */
	void _setPermissions(PermissionsBuilder builder) {
      // Builder maps filled through the builder's own methods hold no null keys or values, which
      // ConcurrentHashMap would reject in putAll. The entries are copied, so later edits to the
      // builder do not reach this map.
      m_mapPermissions.clear();
      m_mapPermissions.putAll(builder.getPermissions());
    }

	@Override
	public String toLoggerString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		AtlasIterator<Member, Integer> iter = getPermissionIterator();
		while(iter.hasNext()) {
			AtlasIterator.Item<Member, Integer> item = iter.next();
			builder.append(item.key);
			builder.append("=");
			builder.append(item.value);
			
			// The comma goes only between items, so the output looks like {a=1,b=2}, and an empty
			// map gives {}.
			if(iter.hasNext()) {
				builder.append(",");
			}
		}
		builder.append("}");
		return builder.toString();
	}
}
