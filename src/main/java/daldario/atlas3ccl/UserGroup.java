package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;
import daldario.util.ListenerRegistry;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A UserGroup provides a framework for grouping ClientSessions.
 * Permissions may also be set to control how UserGroup members communicate within the scope of the UserGroup.
 * 
 */
public class UserGroup extends Member implements Permitable {
	
	private final ListenerRegistry<UserGroupListener> m_listeners = 
			new ListenerRegistry<>();
	private final ConcurrentHashMap<String,ClientSession> m_mapClientSessions = 
			new ConcurrentHashMap<>();
	/**
	 * Permissions are created with this group as their owner.
	 */
	private final Permissions m_permissions = new Permissions(this);
	private final String m_strName;
	private final String m_strType;
	
	UserGroup(Atlas atlas, String strId, String strName, String strType) {
		super(atlas, strId);
		// The name is required. A null type is stored as an empty string, so getType never returns
		// null.
		ArgumentChecks.checkNotNull(strName, "strName");
		m_strName = strName;
		m_strType = ArgumentChecks.nullToEmpty(strType);
	}
	
	/**
	 * @param listener UserGroup listener to be added.
	 * 
	 * @see #removeListener(UserGroupListener)
	 */
	public void addListener(UserGroupListener listener) {
		m_listeners.addListener(listener);
	}

	/** Removes listener as it was added. This is made by {@link #addListener(UserGroupListener)}.
	 * It is good practice to remove listeners you are never going to use anymore to 
	 * avoid memory leaks.
	 * 
	 * @param listener listener to be removed
	 */
	public void removeListener(UserGroupListener listener) {
		m_listeners.removeListener(listener);
	}

	void fireEvent(String strMethodName, Object[] params) {
		m_listeners.notifyListeners(UserGroupListener.class, strMethodName, params);
	}

	/** Returns a new {@link AtlasIterator} allowing to iterate through the collection
	 * of ClientSessions that were in {@link UserGroup} at the moment the iterator was created.
	 * <pre>
	 * Iterator iter = usergroup.getClientSessionIterator();
	 * while (iter.hasNext()) {
	 *    ClientSession cl = iter.next();
	 *   ...do something with the client...
	 * }
	 * </pre>
	 * 
	 * @return a new {@link AtlasIterator} allowing to iterate through the collection
	 * of ClientSessions that were in {@link UserGroup} at the moment the iterator was created.
	 * 
	 * @see #getClientSessionCount()
	 */
	public AtlasIterator<String, ClientSession> getClientSessionIterator() {
		return new AtlasIterator<String, ClientSession>(m_mapClientSessions);
	}
	
	/**
	 * @see #getClientSessionIterator()
	 */
	public int getClientSessionCount() {
		return m_mapClientSessions.size();
	}

	/** Returns the name of the {@link UserGroup}.
	 * 
	 * @return name of the {@link UserGroup}.
	 */
	public String getName() {
		return m_strName;
	}

	/** Returns the type of the {@link UserGroup}.
	 * 
	 * @return type of the {@link UserGroup}.
	 */
	public String getType() {
		return m_strType;
	}
	
	@Override
	public boolean hasMember(ClientSession client) {
		// A null client counts as not a member.
		return ((client != null) && 
				(m_mapClientSessions.containsKey(client.getId())));
	}

	/** Returns object representing access rights of all members of {@link UserGroup}
	 * to specific members of {@link UserGroup}.
	 * 
	 * @see Permissions
	 */
	@Override 
	public Permissions getPermissions() {
		return m_permissions;
	}
	
	// <<<<<<<<<< METHODS USED TO SEND MESSAGES TO CCL SERVER >>>>>>>>>
	
	/** See {@link PermissionsBuilder} for more details on changing permissions.
	 * 
	 * @param permissions Permissions to set.
	 * @return result of {@link Session} receiving the CCL request to change the permissions.
	 */
	@Override
	public CCLResult setPermissions(PermissionsBuilder permissions) {
		// This only sends the request. m_permissions changes later, only through _setPermissions.
		List<Map<String, Object>> listPermissions = 
				PermissionsBuilder.toArrayForJSON(permissions);
		Object[][] params = {{"ugid", this.getId()}, 
				{"permission", listPermissions}
		};
		AtlasMessage msgCommand = getAtlas().createAtlasMessage(
				"cmd.usergroup_permission_change", params);
		return getAtlas().enqueueMessage(msgCommand);
	}
	
	/** Call this method to add a ClientSession as a member.
	 * 
	 * @param clientSession Add this ClientSession as a member.
	 * @return result of {@link Session} receiving the CCL message.
	 */
	public CCLResult addMember(ClientSession clientSession) {
		// Membership changes only when the server's answer reaches _addMember. A null
		// clientSession throws before sending.
		Object[][] params = {{"ugid", this.getId()},
				{"csid", clientSession.getId()}
		};
		AtlasMessage msgCommand = getAtlas().createAtlasMessage(
				"cmd.addto_usergroup", params);
		return getAtlas().enqueueMessage(msgCommand);
	}

	/** Call this method to remove a ClientSession as a member.
	 * 
	 * @param clientSession Remove this ClientSession as a member.
	 * @return result of {@link Session} receiving the CCL message.
	 */
	public CCLResult removeMember(ClientSession clientSession) {
		Object[][] params = {{"ugid", this.getId()},
				{"csid", clientSession.getId()}
		};
		AtlasMessage msgCommand = getAtlas().createAtlasMessage(
				"cmd.removefrom_usergroup", params);
		return getAtlas().enqueueMessage(msgCommand);
	}
	
	// <<<<<<<<<< METHODS USED FOR INTERNAL COMMUNICATION IN LIBRARY >>>>>>>>>

	void _addMember(EvtCxt cxt, Result result, ClientSession clientSession) {
		if (result.isSuccess()) {
			// A failed result leaves membership unchanged but still fires onMemberAdded with that
			// result.
			m_mapClientSessions.put(clientSession.getId(), clientSession);
			
		}
		fireEvent("onMemberAdded", new Object[] {cxt, result, this, clientSession});
	}

	void _removeMember(EvtCxt cxt, Result result, Member member) {
		// Computed before the map entry is removed, because hasMember would be false afterwards. A
		// UserGroup passed here is never counted as a member.
		boolean bWasMember = (((member instanceof ClientSession) &&
				(hasMember((ClientSession) member))));
		if (result.isSuccess()) {
			final String strId = member.getId();
			m_mapClientSessions.remove(strId);
			// A departed member that held any permission is reset to NONE. This fires
			// onUserGroupPermissionUpdated before onMemberRemoved.
			if (m_permissions.getPermission(member) != Permission.NONE.getValue()) {
				final PermissionsBuilder permissionsNew = new PermissionsBuilder(m_permissions);
				permissionsNew.setPermission(member, Permission.NONE.getValue());
				_setPermissions(cxt, result, permissionsNew);
			}
			getProperyBag()._removeMember(cxt, member);
		}
		// Fired when a client member was actually removed, or when the result failed. It is not
		// fired for a successful removal of a non-member.
		if (bWasMember || !result.isSuccess()) { 
			fireEvent("onMemberRemoved", new Object[] {cxt, result, this,
					(member instanceof ClientSession) ? (ClientSession) member : null});
		}
	}
	
	void _setPermissions(EvtCxt cxt, Result result, PermissionsBuilder permissionsNew) {
		if (result.isSuccess()) {
			m_permissions._setPermissions(permissionsNew);
		}
		// Fired even on failure, when the stored permissions are unchanged.
		fireEvent("onUserGroupPermissionUpdated", new Object[] {cxt, result, this});
	}

}
