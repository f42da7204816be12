package daldario.atlas3ccl;

import daldario.log.LoggerStringable;
import daldario.util.ArgumentChecks;
import daldario.util.ListenerRegistry;
import daldario.util.StringUtil;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parent of one or more {@link Property}s.
 * 
 * 
 */
public class PropertyBag implements LoggerStringable {
	private final Member m_owner;

	private final ListenerRegistry<PropertyBagListener> m_listeners;

	/**
	 * This {@link PropertyBag}'s properties, keyed by name.
	 */
	private final ConcurrentHashMap<String, Property> m_mapProperties;

	public PropertyBag(Member owner) {
      ArgumentChecks.checkNotNull(owner, "owner");
      m_owner = owner;
      m_listeners = new ListenerRegistry<PropertyBagListener>();
      m_mapProperties = new ConcurrentHashMap<String, Property>();
    }

	public void addListener(PropertyBagListener listener) {
      m_listeners.addListener(listener);
    }

	public void removeListener(PropertyBagListener listener) {
      m_listeners.removeListener(listener);
    }

	/**
	 * @return The {@link Member} that owns this {@link PropertyBag}, aka the
	 *         "property manager".
	 */
	public Member getOwner() {
      return m_owner;
    }
  
    /**
     * @return The property for the given name; null if no such property.
     * @param strName The name of the property to find.
     */
    public Property getProperty(String strName) {
      ArgumentChecks.checkNotEmpty(strName, "strName");
      return m_mapProperties.get(strName);
    }

    /**
     * @return The name/{@link Property} entries of this {@link PropertyBag} as an
     *         {@link AtlasIterator}.
     */
    public AtlasIterator<String, Property> getPropertyIterator() {
      return new AtlasIterator<>(m_mapProperties);
    }

    /**
     * Returns the count of return values from
     * {@link PropertyBag#getPropertyIterator()}.
     * <p>
     *
     * Time Complexity: constant.
     *
     * @return The count of return values from the call to
     *         {@link PropertyBag#getPropertyIterator()}.
     */
    public int getPropertyCount() {
      return m_mapProperties.size();
    }

    /**
     * Defines a new property within this property bag for its owner by sending a
     * command over the network. The local client session is given all
     * permissions on the new property.
     * 
     * @param strName The name of the {@link Property} to add.
     * @param type    The {@link Property.Type} of the property.
     * @param value   The value of the property; must match the given type.
     * @param perms   Permissions the new {@link Property} will have. May be null.
     *                If given, it is modified to include the client session.
     * @return The {@link CCLResult} of the sent command.
     * @throws IllegalArgumentException If the type and value do not match.
     */
    public CCLResult defineProperty(String strName, Property.Type type, Object value, PermissionsBuilder perms) {
      ArgumentChecks.checkNotEmpty(strName, "strName");
      ArgumentChecks.checkNotNull(type, "type");
      ArgumentChecks.checkNotNull(value, "value");
      // The type is checked before the PropertyMap conversion below. After conversion the value is
      // a List and would no longer match PROPMAP.
      if (!Property.checkType(value, type)) {
          throw new IllegalArgumentException(StringUtil.format(
              "value is incorrect type. Type must be {0}, value is {1}", new Object[]{type.name(), value}));
      }
      if (value instanceof PropertyMap) {
          value = ((PropertyMap) value).toJsonList();
      }
      
      if(perms == null) {
    	  perms = new PermissionsBuilder();
      }
      // The caller's builder is modified: the client session always receives ALL, overriding any
      // value the caller gave it.
      perms.setPermission(m_owner.getAtlas().getClientSession(), Permission.ALL.getValue());
		List<Map<String, Object>> listPermissions = PermissionsBuilder.toArrayForJSON(perms);
      
		Map<String, Object> mapProp = new HashMap<String, Object>();
		mapProp.put("name", strName);
		mapProp.put("type", type.name());
		// A PropertyMap goes out as its list and any other value as its string form.
		mapProp.put("value", value instanceof List<?> ? value : value.toString());
		
		Object[][] ar = {
				{ "prop", mapProp },
				{ "propmgr", m_owner.getId() },
				{"permission", listPermissions} 
				};
		AtlasMessage msg = m_owner.getAtlas().createAtlasMessage("cmd.property_define", ar);
		// The property enters this bag only when _addProperty later runs with a successful result.
		return m_owner.getAtlas().enqueueMessage(msg);
    }

    /**
     * Removes a property from the owner by sending a command over the network.
     *
     * @param prop The {@link Property} to remove. Must not be null.
     * @return The {@link CCLResult} of the sent command.
     */
    public CCLResult removeProperty(Property prop) {
      ArgumentChecks.checkNotNull(prop, "prop");
      Object[][] ar = { 
    		  { "prop_name", prop.getName() },
    		  { "propmgr", m_owner.getId() } 
      };
      AtlasMessage msg = m_owner.getAtlas().createAtlasMessage("cmd.property_remove", ar);
      // The property stays in the bag until _removeProperty runs with a successful result.
      return m_owner.getAtlas().enqueueMessage(msg);
    }

    /* ************************************************************************
     * PACKAGE METHODS
     * ************************************************************************
     */
    /**
     * Removes the given {@link Member} from all {@link Property}'s permissions
     * contained in this property bag using
     * {@link Property#_setPermissions(EvtCxt, Result, PermissionsBuilder)}.
     * 
     * @param context The context to pass to
     *                {@link Property#_setPermissions(EvtCxt, Result, PermissionsBuilder)}.
     * @param member  The {@link Member} to remove.
     */
    void _removeMember(EvtCxt context, Member member) {
      // One successful Result is shared by every property. Each _setPermissions call therefore
      // applies the change and fires onPropertyPermissionUpdated.
      Result result = new Result(0, "success", null);
      
      // Remove the member from all the properties in the property bag
      for(Property property : m_mapProperties.values()) {
        PermissionsBuilder builder = new PermissionsBuilder(property.getPermissions());
        // Setting NONE removes only the member's own entry. Group entries that contain the member
        // are left, and they can still grant a session access through Permissions.can.
        builder.setPermission(member, Permission.NONE.getValue());
        // One event fires per property; an empty bag fires none.
        property._setPermissions(context, result, builder);
      }
      }

    void _addProperty(EvtCxt context, Result result, Property prop) {
        if (result.isSuccess()) {
            // A property with the same name replaces the earlier one.
            m_mapProperties.put(prop.getName(), prop);
        }
        Object[] params = new Object[] { 
        	context, result, prop, this 
        };
        // The event fires on failure too, carrying the failed result.
        fireEvent("onPropertyDefined", params);
    }

    void _removeProperty(EvtCxt context, Result result, Property prop) {
        if (result.isSuccess()) {
            m_mapProperties.remove(prop.getName());
        }
        Object[] params = new Object[] { 
        	context, result, prop, this 
        };
        fireEvent("onPropertyRemoved", params);
    }
  
    /**
     * Fires event on all registered property bag listeners.
     * 
     * @param eventName        The name of the listener method to invoke.
     * @param params           The array of method parameters.
     */
    void fireEvent(String eventName, Object[] params) {
      // The event name must match a PropertyBagListener method name, such as "onPropertyDefined".
      m_listeners.notifyListeners(PropertyBagListener.class, eventName, params);
    }

	@Override
	public String toLoggerString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("owner=");
		builder.append(m_owner);
		builder.append(",prop_count=");
		builder.append(m_mapProperties.size());
		builder.append("}");
		return builder.toString();
	}

}
