/*
 * Holds incoming user-group messages until every member named in the group's permission list is
 * known, then replays them. createUserGroup starts a held item keyed by ugid, and addMessage
 * appends later messages for that id; permission-change messages also replace the item's
 * permission list and trigger a recheck. processHoldList collects the ready items under this
 * object's lock, then releaseFromHolding removes each one and feeds its queued messages to
 * Atlas.processAtlasMessage outside the lock. A member counts as known when Atlas resolves its id
 * or when another held group has that id.
 */
package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;
import daldario.util.StringUtil;
import daldario.log.Logger;
import daldario.atlas3ccl.protocol.AtlasMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Used by {@link Atlas} to hold messages about {@link UserGroup}s
 * whose permission members (ClientSessions or other UserGroups) have not yet been defined,
 * until those members have also been defined.
 *  
 */
class UserGroupHolding {

	private final Atlas m_atlas;
	private final Map<String, UserGroupHoldingItem> m_mapUserGroupItems;
	
	UserGroupHolding(Atlas atlas) {
		m_atlas = atlas;
		m_mapUserGroupItems = new HashMap<>();
	}

	/**
	 * A null or empty id yields false without a map lookup.
	 */
	synchronized boolean hasId(String strId) {
		if (StringUtil.isNotEmpty(strId)) {
			return (m_mapUserGroupItems.get(strId) != null);
		}
		return false;
	}
	
	/** Create and hold a UserGroup due to events holding.
	 * 
	 * @param msg	Data for new UserGroup.
	 */
	void createUserGroup(AtlasMessage msg) {
		ArgumentChecks.checkNotNull(msg, "msg");
		final String strId;
		synchronized (this) {
			strId = msg.getFieldAsString("ugid");
			final UserGroupHoldingItem item = new UserGroupHoldingItem(msg);
			// A second creation message with the same ugid replaces the earlier item, along with
			// the messages queued on it.
			m_mapUserGroupItems.put(strId, item);
		}
		Logger.defaultLogger.log("ccl.debug", "UserGroup {0} added to holding.", strId);
		// Checked at once, so a group whose permission members are already known, or which has no
		// permissions, is released straight away with its creation message.
		processHoldList();
	}
	
	void addMessage(String strUserGroupId, AtlasMessage msg) {
		ArgumentChecks.checkNotNull(strUserGroupId, "strUserGroupId");
		boolean bNeedsProcessing = false;
		synchronized (this) {
			// Messages for an id that is not held are logged and dropped, not queued.
			final UserGroupHoldingItem item = m_mapUserGroupItems.get(strUserGroupId);
			if (item != null) {
				item.addMessage(msg);
				String strMessageName = msg.getMessageName();
				if ("result.usergroup_permission_change".equals(strMessageName) ||
						"msg.usergroup_permission_changed".equals(strMessageName)) {
					List<Map<String, Integer>> listPermissions = msg.getPermissionsListOfMaps();
					// Without a permission list the previous list stays in place, but the hold
					// list is still rechecked.
					if (listPermissions != null) {
						item.setPermissions(listPermissions);
					}
					bNeedsProcessing = true;
				}
			}
			else {
				Logger.defaultLogger.log("ccl.error", "ugid {0} not in UserGroupHolding.", strUserGroupId);
			}
		}
		if (bNeedsProcessing) {
			processHoldList();
		}
	}
	
	private void processHoldList() {
		// Ready items are gathered under the lock but released after it is dropped, so Atlas
		// message processing never runs while this object is locked.
		List<UserGroupHoldingItem> listToRelease = new ArrayList<>();
		synchronized (this) {
			for (UserGroupHoldingItem item : m_mapUserGroupItems.values()) {
				if (item.isAllMembersDefined(this, m_atlas)) {
					listToRelease.add(item);
				}
			}
		}
		for (UserGroupHoldingItem item : listToRelease) {
			releaseFromHolding(item);
		}
	}
	
	private void releaseFromHolding(UserGroupHoldingItem item) {
		final String strId = item.getId();
		final boolean bRemoved;
		synchronized (this) {
			// Identity check: if another thread already released this item, or a newer item
			// replaced it under the same id, this call does nothing, so queued messages are
			// replayed at most once per item.
			bRemoved = (m_mapUserGroupItems.get(strId) == item);
			if (bRemoved) {
				m_mapUserGroupItems.remove(strId);
			}
		}
		if (!bRemoved) {
			return;
		}
		Logger.defaultLogger.log("ccl.debug", "UserGroup {0} removed from holding.", strId);
		// Messages are replayed in the order they were queued, starting with the creation message.
		for (AtlasMessage msg : item.getMessages()) {
			m_atlas.processAtlasMessage(msg, false);
		}
	}
	
// ===============================================	
// ===============================================	
// ===============================================	

	static class PermissionItem {

		private final String m_strMemberId;
		private final Permission m_perm;
		private final AtomicBoolean m_abDefined;
		
		PermissionItem(String strMemberId, Permission perm) {
			m_strMemberId = strMemberId;
			m_perm = perm;
			m_abDefined = new AtomicBoolean(false);
		}
		
		boolean isMemberDefined(UserGroupHolding holding, Atlas atlas) {
			// Once a member is seen as defined the flag stays true, so later checks skip the
			// lookup.
			boolean bDefined = m_abDefined.get();
			if (!bDefined) {
				Member member = atlas.idToMember(m_strMemberId);
				// A held group counts as defined, so two groups whose permissions name each other
				// are both released instead of waiting on each other forever.
				if ((member != null) || (holding.hasId(m_strMemberId))) {
					m_abDefined.set(true);
					bDefined = true;
				}
			}
			return bDefined;
		}
		
		String getId() {
			return m_strMemberId;
		}
		
		Permission getPermission() {
			return m_perm;
		}
		
	}

	static class UserGroupHoldingItem {

		private final String m_strId;
		private final List<AtlasMessage> m_listMessages; 
		private final List<PermissionItem> m_listPermissions; 
		
		UserGroupHoldingItem(AtlasMessage msg) {
			ArgumentChecks.checkNotNull(msg, "msg");
			m_strId = msg.getFieldAsString("ugid");
			m_listMessages = new ArrayList<>();
			m_listMessages.add(msg);
			m_listPermissions = new ArrayList<>();
			List<Map<String, Integer>> listPermissions = msg.getPermissionsListOfMaps();
			if (listPermissions != null) {
				setPermissions(listPermissions);
			}
		}
		
		String getId() {
			return m_strId;
		}
		
		synchronized boolean isAllMembersDefined(UserGroupHolding holding, Atlas atlas) {
			ArgumentChecks.checkNotNull(atlas, "atlas");
			// An empty permission list passes this loop, so the item counts as ready.
			for (PermissionItem itemPerm : m_listPermissions) {
				if (!itemPerm.isMemberDefined(holding, atlas)) {
					return false;
				}
			}
			return true;
		}
		
		void setPermissions(List<Map<String,Integer>> listPermissions) {
			ArgumentChecks.checkNotNull(listPermissions, "listPermissions");
			ArrayList<PermissionItem> listPermissionsTmp = new ArrayList<>(listPermissions.size());
			for (Map<String, Integer> map : listPermissions) {
				String strWho = AtlasMessage.getFieldAsString(map, "who");
				Integer what = AtlasMessage.getFieldAsInteger(map, "what");
				Permission perm = Permission.valueOf(what);
				// Entries whose "what" maps to no Permission are logged and skipped, so they never
				// block release.
				if (perm != null) {
					PermissionItem permItem = new PermissionItem(strWho, perm);
					listPermissionsTmp.add(permItem);
				}
				else {
					// user passed bad who and/or what
					Logger.defaultLogger.log("ccl.error", "Invalid who/what in permissions. who={0}, what={1}.", strWho, what);
				}
			}
			// The new list is built outside the lock and swapped in at once, so
			// isAllMembersDefined never sees a half-filled list; fresh PermissionItems also start
			// with their defined flags cleared.
			synchronized (this) {
				m_listPermissions.clear();
				m_listPermissions.addAll(listPermissionsTmp);
			}
		}
		
		synchronized void addMessage(AtlasMessage msg) {
			ArgumentChecks.checkNotNull(msg, "msg");
			m_listMessages.add(msg);
		}
		
		synchronized List<AtlasMessage> getMessages() {
			return m_listMessages;
		}
	}
	
}
