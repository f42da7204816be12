package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.log.LoggerStringable;
import daldario.util.ArgumentChecks;
import daldario.util.StringUtil;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Property class has different permissions and a value associated with it.
 * Because they are in a {@link PropertyBag}, name is immutable.
 * 
 * 
 */
public class Property implements LoggerStringable, Permitable {

	/**
	 * Supported types for Property values.
	 */
	public static enum Type {
		/**
		 * The constant names travel on the wire through name() and are read back by fromString, so
		 * renaming one changes the protocol strings.
		 */
		STRING(String.class), INT(Integer.class), FLOAT(Float.class), PROPMAP(PropertyMap.class);

		/**
		 * The Java class of values of this type.
		 */
		private final Class<?> m_clazz;

		/**
		 * @param clazz The Java class of values of this type.
		 */
		Type(Class<?> clazz) {
			m_clazz = clazz;
		}

		/**
		 * @return The {@link Class} of the type.
		 */
		public Class<?> getClazz() {
			return m_clazz;
		}

		/**
		 * Given the {@link Class} type, will return the corresponding enum.
		 *
		 * @param clazz The {@link Class} to convert. Must be one of the following:
		 *              <ul>
		 *              <li>{@link String}</li>
		 *              <li>{@link Integer}</li>
		 *              <li>{@link Float}</li>
		 *              <li>{@link PropertyMap}</li>
		 *              </ul>
		 * @return The enum that matches; default is {@link #STRING}.
		 */
		public static Type fromClass(Class<?> clazz) {
			// Invalid or null classes throw here, so the final STRING branch is reached only for
			// String.class.
			if (!isValidType(clazz))
				throw new IllegalArgumentException("clazz is invalid type: " + clazz);
			return clazz.equals(PropertyMap.class) ? PROPMAP
					: (clazz.equals(Integer.class) ? INT : (clazz.equals(Float.class) ? FLOAT : STRING));
		}

		/**
		 * Convenience method to get a {@link Type} from a string.
		 * 
		 * @param strType The string to test (case insensitive).
		 * @return The corresponding enum object.
		 */
		public static Type fromString(String strType) {
			if (!isValidType(strType))
				throw new IllegalArgumentException("strType is invalid type: " + strType);
			// Matching ignores case, so "int" gives INT. The final STRING branch is reached only
			// for "string", in any case.
			return "PROPMAP".equalsIgnoreCase(strType) ? PROPMAP
					: ("INT".equalsIgnoreCase(strType) ? INT
							: ("FLOAT".equalsIgnoreCase(strType) ? FLOAT : STRING));
		}

		/**
		 * Checks if the given {@link Class} can be used as an enum value type (i.e.
		 * what types of {@link Class}es can passed to {@link #fromClass(Class)}?).
		 * 
		 * @param clazz The {@link Class} to test. May be null.
		 * @return True if the {@link Class} is one of the supported value classes;
		 *         false otherwise, also for null.
		 */
		public static boolean isValidType(Class<?> clazz) {
			if (clazz == null)
				return false;
			return clazz.equals(String.class) || clazz.equals(Integer.class) || clazz.equals(Float.class)
					|| clazz.equals(PropertyMap.class);
		}

		/**
		 * Checks if the given string names one of the types (case insensitive).
		 * 
		 * @param strType The string to test. Can be null or empty.
		 * @return True if the string names a type and can be passed to
		 *         {@link #fromString(String)}; false otherwise, also for null or
		 *         empty strings.
		 */
		public static boolean isValidType(String strType) {
			if (!StringUtil.isNotEmpty(strType)) {
				return false;
			}
			return "STRING".equalsIgnoreCase(strType) || "INT".equalsIgnoreCase(strType)
					|| "FLOAT".equalsIgnoreCase(strType) || "PROPMAP".equalsIgnoreCase(strType);
		}

		/**
		 * Tries to adapt the given {@link Object} to the data-type this Property
		 * represents.
		 * <ul>
		 * <li>{@link Type#STRING}: the value's {@link Object#toString()}</li>
		 * <li>{@link Type#INT}: an {@link Integer}, or a {@link String} to parse</li>
		 * <li>{@link Type#FLOAT}: a {@link Float}, or a {@link String} to parse</li>
		 * <li>{@link Type#PROPMAP}: a {@link PropertyMap}, or a {@link List} of its
		 * JSON form</li>
		 * </ul>
		 * 
		 * @param objValue The value to convert. Must not be null
		 * @return The converted value; never null.
		 * @throws IllegalArgumentException If the value cannot be converted to this
		 *                                  type.
		 */
		public Object convertFrom(Object objValue) {
			ArgumentChecks.checkNotNull(objValue, "objValue");
			
			Object result = null;
			
			// INT and FLOAT accept their own class or parse a String, for example "42" to 42. For
			// INT, "1.5" throws NumberFormatException, a subclass of IllegalArgumentException. Any
			// other class, such as a Long for INT, leaves result null.
			switch (this) {
				case STRING:
					// STRING accepts any non-null object, so this branch never fails.
					result = objValue.toString();
					break;
				case INT:
					if (objValue instanceof String) {
						result = Integer.valueOf((String) objValue);
					} else if (objValue instanceof Integer) {
						result = objValue;
					}
					break;
				case FLOAT:
					if (objValue instanceof String) {
						result = Float.valueOf((String) objValue);
					} else if (objValue instanceof Float) {
						result = objValue;
					}
					break;
				case PROPMAP:
					if(objValue instanceof List<?>) {
						// List entries that cannot be converted are dropped by
						// jsonListToPropertyMap instead of failing this call.
						result = PropertyMap.jsonListToPropertyMap((List<?>)objValue);
					} else if(objValue instanceof PropertyMap) {
						result = objValue;
					}
					break;
				default:
					Logger.defaultLogger.log("ccl.error", "Type {0} not handled by method.", this);
					break;
			}
			
			// Null here means no branch accepted the value's class.
			if (result == null) {
				throw new IllegalArgumentException(
						StringUtil.format("Cannot convert to type {1} from value {0}", new Object[]{objValue, this}));
			} else {
				return result;
			}
		}

	}

	/**
	 * The owner {@link PropertyBag} that created this {@link Property}. Final for
	 * this {@link Property}'s lifetime.
	 */
	private final PropertyBag m_propBag;

	/**
	 * The permissions for this property. Changes are reported by
	 * {@link PropertyBagListener#onPropertyPermissionUpdated(EvtCxt, Result, Property, PropertyBag)}.
	 */
	private final Permissions m_permissions;

	/**
	 * This property's name. Once provided, the name does not change for the
	 * lifetime of the property.
	 */
	private final String m_strName;

	/**
	 * This property's value type. Once provided, the type does not change for the
	 * lifetime of the property.
	 */
	private final Type m_type;

	/**
	 * The current value of this property. Initially set to value as any
	 * {@link Object}, correctness of object type when set is enforced via
	 * {@link #checkType(Object, daldario.atlas3ccl.Property.Type)}.
	 */
	private AtomicReference<Object> m_arValue;

	/**
	 * propBag may be null; PropertyMapItem passes null and overrides the methods that use it. The
	 * type check runs before any field is set, so a value of the wrong class is never stored.
	 */
	Property(PropertyBag propBag, String strName, Type type, Object value) {
      ArgumentChecks.checkNotEmpty(strName, "strName");
      ArgumentChecks.checkNotNull(type, "type");
      ArgumentChecks.checkNotNull(value, "value");
      
      if (!checkType(value, type)) {
          throw new IllegalArgumentException(
              StringUtil.format("Type mismatch: value={0}, type={1}", new Object[]{value, type}));
      }
    
      // ASSIGN
      m_propBag = propBag;
      // The Permissions constructor only stores the parent reference. Passing this before the
      // remaining fields are assigned therefore does not call back into this object.
      m_permissions = new Permissions(this);
      m_strName = strName;
      m_type = type;
      m_arValue = new AtomicReference<Object>(value);
    }

	/**
	 * Gets the immutable name of this property.
	 */
	public String getName() {
      return m_strName;
    }

	/**
	 * Gets the immutable {@link Type} of this property.
	 */
	public Type getType() {
      return m_type;
    }

	@Override
	public Permissions getPermissions() {
      return m_permissions;
    }

	@Override
	public CCLResult setPermissions(PermissionsBuilder bldr) {
      // The full permission list is sent. The local Permissions changes only when _setPermissions
      // later runs with a successful result.
      List<Map<String, Object>> listPermissions = PermissionsBuilder.toArrayForJSON(bldr);
      
      Object[][] arFieldValues = {
    		  { "prop_name", m_strName },
    		  { "propmgr", m_propBag.getOwner().getId() },
    		  { "permission", listPermissions } 
      };
      AtlasMessage msg = m_propBag.getOwner().getAtlas().createAtlasMessage("cmd.property_permission_change", arFieldValues);
      return m_propBag.getOwner().getAtlas().enqueueMessage(msg);
    }

	void _setPermissions(EvtCxt context, Result result, PermissionsBuilder bldr) {
      // On failure the local permissions are kept, but the event still fires so listeners see the
      // failed result.
      if(result.isSuccess()) {
        m_permissions._setPermissions(bldr);
      }
      
      Object[] rgParams = {
    		  context, result, this, m_propBag
      };
      // The event name matches the PropertyBagListener method of the same name.
      m_propBag.fireEvent("onPropertyPermissionUpdated", rgParams);
    }

	public PropertyBag getPropertyBag() {
		return m_propBag;
	}

	/**
	 * The value of this property.
	 *
	 * @return The current value; it is of class {@link #m_type}.getClazz(). Always
	 *         returns non-null.
	 */
	public Object getValue() {
      // Never null: the constructor and _update both require a value that passes checkType, which
      // is false for null.
      return m_arValue.get();
    }

	/**
	 * Sends an update of the value of the property; the result is reported by
	 * {@link PropertyBagListener#onPropertyUpdated(EvtCxt, Result, Property, PropertyBag)}.
	 * <p>
	 * 
	 * A {@link PropertyMap} value is sent as its JSON list, any other value as its
	 * {@link String} representation.
	 *
	 * @param newValue The new value for the property. Must be the same type as
	 *                 {@link Type#getClazz()}.
	 * @return The result of the network request.
	 */
	public CCLResult update(Object newValue) {
      ArgumentChecks.checkNotNull(newValue, "newValue");
      if (!checkType(newValue, m_type)) {
          throw new IllegalArgumentException(
              StringUtil.format("Type mismatch: value={0}, type={1}", new Object[]{newValue, m_type}));
      }
      // A PropertyMap is sent as its JSON list and any other value as its string, for example INT
      // 7 as "7". The local value is not changed here.
      if (newValue instanceof PropertyMap) {
          newValue = ((PropertyMap) newValue).toJsonList();
      }
      
      Atlas atlas = m_propBag.getOwner().getAtlas();
      
      Map<String, Object> mapProp = new HashMap<String, Object>();
      mapProp.put("name", m_strName);
      mapProp.put("type", getType().name());
      mapProp.put("value",
              newValue instanceof List<?> ? newValue : newValue.toString());
      
      Object[][] ar = {
              { "prop", mapProp },
              { "propmgr", m_propBag.getOwner().getId() }
      };
      AtlasMessage msg = atlas.createAtlasMessage("cmd.property_update", ar);
      return atlas.enqueueMessage(msg);
    }

	void _update(EvtCxt context, Result result, Object newValue) {
		if (result.isSuccess()) {
	         // A mismatched value throws before it is stored and before the event fires, so
	         // listeners are not notified of it.
	         if (!checkType(newValue, m_type)) {
	              throw new IllegalArgumentException(
	                  StringUtil.format("Type mismatch: value={0}, type={1}", new Object[]{newValue, m_type}));
	         }
	         m_arValue.set(newValue);
		}
		
		Object[] rgParams = {
				context, result, this, m_propBag
		};
		m_propBag.fireEvent("onPropertyUpdated", rgParams);
	}

	/**
	 * Checks to see if the given object is the correct type for the given
	 * property {@link Type}.
	 * <p>
	 * Note: for {@link Type#PROPMAP} this only checks that the {@link Object} is
	 * a {@link PropertyMap}, not its contents.
	 * 
	 * @param value The value to test.
	 * @param type  The {@link Type} to check against.
	 * @return True if the object is the correct type; false otherwise.
	 */
	public static boolean checkType(Object value, Type type) {
		// instanceof is false for null, so a null value fails for every type.
		boolean bResult = false;
		switch (type) {
		case STRING:
			bResult = value instanceof String;
			break;
		case INT:
			bResult = value instanceof Integer;
			break;
		case FLOAT:
			bResult = value instanceof Float;
			break;
		case PROPMAP:
			bResult = value instanceof PropertyMap;
			break;
		default:
			// NOP - in case we add another type sometime
		}
		return bResult;
	}

	@Override
	public String toLoggerString() {
		return "{" + m_strName + "=" + m_arValue.get() + "}";
	}
}
