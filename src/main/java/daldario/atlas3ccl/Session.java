package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.util.ArgumentChecks;
import daldario.util.ListenerRegistry;
import daldario.util.StringUtil;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Apply listener using {@link #addListener(SessionListener)} method.
 * 
 * @see #removeListener(SessionListener)
 * 
 */
public class Session extends Member {

	/**
	 * Listeners are called by method name through fireEvent, so each string passed there must
	 * match a SessionListener method.
	 */
	private final ListenerRegistry<SessionListener> m_listeners = new ListenerRegistry<>();
	/**
	 * Keyed by ClientSession id. ConcurrentHashMap lets the getters and iterators read these maps
	 * while the _add and _remove methods change them, without ConcurrentModificationException.
	 */
	private final ConcurrentHashMap<String, ClientSession> m_mapClientSessions = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, UserGroup> m_mapUserGroups = new ConcurrentHashMap<>();

	Session(Atlas atlas, String strId) {
		super(atlas, strId);
	}

	/**
	 * @param listener Session listener to be added.
	 * 
	 * @see #removeListener(SessionListener)
	 */
	public void addListener(SessionListener listener) {
		m_listeners.addListener(listener);
	}

	/** Removes listener as it was added. This is made by {@link #addListener(SessionListener)}.
	 * It is good practice to remove listeners you are never going to use anymore to 
	 * avoid memory leaks.
	 * 
	 * @param listener listener to be removed
	 */
	public void removeListener(SessionListener listener) {
		m_listeners.removeListener(listener);
	}

	void fireEvent(String strMethodName, Object[] params) {
		m_listeners.notifyListeners(SessionListener.class, strMethodName, params);
	}

	/** Returns a new {@link AtlasIterator} allowing to iterate through the collection
	 * of ClientSessions that were in {@link Session} at the moment the iterator was created.
	 * <pre>
	 * Iterator iter = session.getClientSessionIterator();
	 * while (iter.hasNext()) {
	 *    ClientSession cl = iter.next();
	 *   ...do something with the client...
	 * }
	 * </pre>
	 * 
	 * @return a new {@link AtlasIterator} allowing to iterate through the collection
	 * of ClientSessions that were in {@link Session} at the moment the iterator was created.
	 * 
	 * @see #getClientSessionCount()
	 * @see #getClientSession(String)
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

	/** Returns a new {@link AtlasIterator} allowing to iterate through the collection
	 * of UserGroups that were in {@link Session} at the moment the iterator was created.
	 * <pre>
	 * Iterator iter = session.getUserGroupIterator();
	 * while (iter.hasNext()) {
	 *    UserGroup ug = iter.next();
	 *   ...do something with the user group...
	 * }
	 * </pre>
	 *
	 * @return a new {@link AtlasIterator} allowing to iterate through the collection
	 * of UserGroups that were in {@link Session} at the moment the iterator was created.
	 *
	 * @see #getUserGroupCount()
	 * @see #getUserGroup(String)
	 */
	public AtlasIterator<String, UserGroup> getUserGroupIterator() {
		return new AtlasIterator<String, UserGroup>(m_mapUserGroups);
	}
	
	/**
	 * @see #getUserGroupIterator()
	 */
	public int getUserGroupCount() {
		return m_mapUserGroups.size();
	}
	
	/** ClientSession with the specified csid. This object is returned by ID. 
	 * 
	 * @param strCsId The ID of ClientSession to return.
	 * @return null if csid is an empty string or if there is no ClientSession with the given csid.
	 */
	public ClientSession getClientSession(String strCsId) {
		// An id that fails this check is never used as a map key. It is logged and answered with
		// null.
		if (StringUtil.isNotEmpty(strCsId)) {
			return m_mapClientSessions.get(strCsId);
		}
		else {
			Logger.defaultLogger.log("ccl.warning", 
					"csid should not be an empty string.");
			return null;
		}
	}

	/** UserGroup with specified ugid. This object is returned by ID. 
	 * 
	 * @param strUgId The ID of UserGroup to return.
	 * @return null if ugid is an empty string or if there is no UserGroup with the given ugid.
	 */
	public UserGroup getUserGroup(String strUgId) {
		if (StringUtil.isNotEmpty(strUgId)) {
			return m_mapUserGroups.get(strUgId);
		}
		else {
			Logger.defaultLogger.log("ccl.warning", 
					"ugid should not be an empty string.");
			return null;
		}
	}
	
	@Override
	public boolean hasMember(ClientSession client) {
		// A null client counts as not a member instead of throwing.
		return ((client != null) && 
				(m_mapClientSessions.containsKey(client.getId())));
	}

	// <<<<<<<<<< METHODS USED TO SEND MESSAGES TO CCL SERVER >>>>>>>>>
	
	public CCLResult closeSession() {

		// The close command carries no fields, hence the null parameter table.
		AtlasMessage msgRequest = getAtlas().createAtlasMessage(
				"cmd.close_session", (Object[][]) null);
		return getAtlas().enqueueMessage(msgRequest);
		
	}

	public CCLResult createUserGroup(String strName, String strType, 
			PermissionsBuilder permissions, List<ClientSession> listMembers) {
		
		// A missing name becomes "unamed" and a null type becomes an empty string, so the server
		// always gets both fields.
		String strNameFixed = ArgumentChecks.defaultIfEmpty(strName, "unamed");
		String strTypeFixed = ArgumentChecks.nullToEmpty(strType);
		PermissionsBuilder permissionsFixed;
		// The grant below is applied to a new builder, made either empty or from the caller's.
		if (permissions == null) {
			permissionsFixed = new PermissionsBuilder();
		}
		else {
			permissionsFixed = new PermissionsBuilder(permissions);
		}
		// The Atlas's own ClientSession always gets Permission.ALL in the new group, replacing any
		// value the caller gave it.
		permissionsFixed.setPermission(getAtlas().getClientSession(), Permission.ALL.getValue());
		List<Map<String, Object>> listPermissions = 
				PermissionsBuilder.toArrayForJSON(permissionsFixed);
		
		// A null list sends an empty csids field. Members with ids "a" and "b" give "a,b".
		String strMembers = "";
		
		if (listMembers != null) {
			final StringBuilder sb = new StringBuilder();
			String strSeparator = "";
			for (ClientSession clientSession : listMembers) {
				sb.append(strSeparator);
				sb.append(clientSession.getId());
				strSeparator = ",";
			}
			strMembers = sb.toString();
		}
		
		Object[][] params = {{"ug_name", strNameFixed}, 
				{"ug_type", strTypeFixed}, 
				{"permission", listPermissions}, 
				{"csids", strMembers}
		};
		AtlasMessage msgCommand = getAtlas().createAtlasMessage(
				"cmd.create_usergroup", params);
		return getAtlas().enqueueMessage(msgCommand);
	}
	
	/**
	 * A null ug throws before anything is sent.
	 */
	public CCLResult deleteUserGroup(UserGroup ug) {
		Object[][] params = {
				{"ugid", ug.getId()}
		};
		AtlasMessage msgCommand = getAtlas().createAtlasMessage(
				"cmd.delete_usergroup", params);
		return getAtlas().enqueueMessage(msgCommand);
	}

	// <<<<<<<<<< METHODS USED FOR INTERNAL COMMUNICATION IN LIBRARY >>>>>>>>>
	
	void _addClientSession(EvtCxt cxt, Result result, ClientSession clientSession) {
		// A failed result leaves the map unchanged and fires no event. On success the map is
		// updated first, so listeners already see the new member.
		if (result.isSuccess()) {
			m_mapClientSessions.put(clientSession.getId(), clientSession);
			fireEvent("onClientSessionJoin", new Object[] {cxt, this, clientSession});
		}
	}

	void _removeClientSession(EvtCxt cxt, Result result, ClientSession clientSession) {
		if (result.isSuccess()) {
			m_mapClientSessions.remove(clientSession.getId());
			fireEvent("onClientSessionLeave", new Object[] {cxt, this, clientSession});
			// Leave is fired before the departed client is removed from groups, permissions and
			// property bags.
			_removeMember(cxt, result, clientSession);
		}
	}
	
	/**
	 * Removes the departed member from the session property bag, from every UserGroup (membership,
	 * permissions, properties) and from every client's property bag.
	 */
	private void _removeMember(EvtCxt cxt, Result result, Member member) {
		if (result.isSuccess()){
			// process both UserGroups and ClientSession properties
			getProperyBag()._removeMember(cxt, member);
			for (UserGroup ug : m_mapUserGroups.values()) {
				ug._removeMember(cxt, result, member);
			}
			for (ClientSession clientSession : m_mapClientSessions.values()) {
				clientSession.getProperyBag()._removeMember(cxt, member);
			}
		}
	}
	
	void _addUserGroup(EvtCxt cxt, Result result, UserGroup ug) {
		if (result.isSuccess()) {
			m_mapUserGroups.put(ug.getId(), ug);
		}
		// Fired even when the result failed, unlike client join. Listeners must check result.
		fireEvent("onUserGroupCreated", new Object[] {cxt, result, ug});
	}

	void _removeUserGroup(EvtCxt cxt, Result result, UserGroup ug) {
		if (result.isSuccess()) {
			m_mapUserGroups.remove(ug.getId());
			// The group leaves the map before the cascade, so _removeMember does not visit the
			// deleted group itself.
			_removeMember(cxt, result, ug);
		}
		fireEvent("onUserGroupDeleted", new Object[] {cxt, result, ug});
	}

}
