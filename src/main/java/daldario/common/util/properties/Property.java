package daldario.common.util.properties;

import daldario.common.util.ListenerList;
import daldario.common.util.logger.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A generic property class. The property type determines how the value should be accessed.
 * Property objects can be created (immutable type) with an associated listener or within a context.
 * When a property of type PropertyType.PROPMAP - a context - a PropertyMapListener is added to the
 * map so that if the map changes, an event is propagated to the listeners of the property so that
 * upper layers are notified that the context property changed.
 */
public class Property implements PropertyMapListener
{
	/**
	 * Never null once constructed: set() rejects null and stores "" for a null STRING.
	 */
	private Object m_value;
	private final String m_strName;
	private final PropertyType m_type;
	private final ListenerList<PropertyListener> m_listeners;

	/**
	 * The initial value passes through set(), so the listener given here can veto it and make the
	 * constructor throw. The type must not be null, since checkType() switches on it.
	 */
	public Property(String strName, PropertyType type, Object objInitialValue, PropertyListener listener) throws IncompatiblePropTypeException, VetoChangeException
	{
		if(strName == null) {
			throw new IllegalArgumentException("strName cannot be null");
		}
		
		m_strName = strName;
		m_type = type;
		m_listeners = new ListenerList<PropertyListener>();
		if(listener != null) {
			m_listeners.addListener(listener);
		}

		set(objInitialValue);
	}

	public void addListener(PropertyListener listener)
	{
		m_listeners.addListener(listener); 
	}

	public void removeListener(PropertyListener listener)
	{
		m_listeners.removeListener(listener);
	}

	public void removeAllListeners()
	{
		m_listeners.removeAllListeners();
	}

	/**
	 * Notifies listeners that the current value changed
	 */
	public void forceValueChangeNotification()
	{
		// A veto here simply suppresses the changed event; no exception is thrown.
		Object value = getValue();
		if(fireAboutToChangeNotification(value, value)) {
			fireChangedNotification(value, value);
		}
	}
	
	/**
	 * @return The name of the property.
	 */
	public String getName()
	{
		return m_strName;
	}

	/**
	 * @return The property type
	 */
	public PropertyType getType()
	{
		return m_type;
	}

	/**
	 * Get the value object. As property value objects are immutable, the Property class is
	 * responsible for notifying listeners upon changes.
	 * 
	 * @return The underlying property value object.
	 */
	public Object getValue()
	{
		return m_value;
	}

	/**
	 * Retrieve the property value
	 * @return	The property value as a string.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 */
	public String getValueAsString() throws IncompatiblePropTypeException
	{
		try {
			Object value = getValue();
			final String str;
			switch(m_type) {
			case STRING: str = (String)value; break;
			case INT: str = ((Integer)value).toString(); break;
			case FLOAT: str = ((Float)value).toString(); break;
			// Elements are joined with commas and not escaped, so {"a,b","c"} and {"a","b","c"}
			// both give "a,b,c". An empty array gives "".
			case LIST: {
				String[] arrStr = (String[])value;
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<arrStr.length; ++i) {
					if(i > 0) {
						sb.append(",");
					}
					sb.append(arrStr[i]);
				}
				str = sb.toString();
				} break;
			case PROPMAP: str = ((PropertyMap)value).toString(); break;
			default: throw new IncompatiblePropTypeException();
			}
			return str;
		} catch(ClassCastException e) {
			throw new IncompatiblePropTypeException();
		}
	}

	/**
	 * Retrieve the property value
	 * @return	The property value as an int value
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 */
	public int getValueAsInt() throws IncompatiblePropTypeException
	{
		try {
			Object value = getValue();
			final int iVal;
			switch(m_type) {
			// Non-numeric text surfaces as IncompatiblePropTypeException. FLOAT truncates toward
			// zero: 2.9f gives 2 and -2.9f gives -2.
			case STRING: iVal = Integer.valueOf((String)value); break;
			case INT: iVal = (Integer)value; break;
			case FLOAT: iVal = ((Float)value).intValue(); break;
			default: throw new IncompatiblePropTypeException();
			}
			return iVal;
		} catch(ClassCastException e) {
			throw new IncompatiblePropTypeException();
		} catch(NumberFormatException e) {
			throw new IncompatiblePropTypeException();
		}
	}

	/**
	 * Retrieve the property value
	 * @return	The property value as a float value
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 */
	public float getValueAsFloat() throws IncompatiblePropTypeException
	{
		try {
			Object value = getValue();
			final float fVal;
			switch(m_type) {
			// INT values above 2^24 lose precision: 16777217 becomes 16777216.0f.
			case STRING: fVal = Float.valueOf((String)value); break;
			case INT: fVal = ((Integer)value).floatValue(); break;
			case FLOAT: fVal = (Float)value; break;
			default: throw new IncompatiblePropTypeException();
			}
			return fVal;
		} catch(ClassCastException e) {
			throw new IncompatiblePropTypeException();
		} catch(NumberFormatException e) {
			throw new IncompatiblePropTypeException();
		}
	}

	/**
	 * Retrieve the property value
	 * @return	The property value
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 */
	public String [] getValueAsList() throws IncompatiblePropTypeException
	{
		try {
			if(m_type != PropertyType.LIST) {
				throw new IncompatiblePropTypeException();
			}
			// The stored array itself is returned; changing its elements bypasses set(), so no
			// listener hears of it.
			return ((String[])getValue());
		} catch(ClassCastException e) {
			throw new IncompatiblePropTypeException();
		}
	}

	/**
	 * Retrieve the property value as a map
	 * @return	The underlying PropertyMap object
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 */
	public PropertyMap getValueAsPropertyMap() throws IncompatiblePropTypeException
	{
		try {
			if(m_type != PropertyType.PROPMAP) {
				throw new IncompatiblePropTypeException();
			}
			return (PropertyMap)getValue();
		} catch(ClassCastException e) {
			throw new IncompatiblePropTypeException();
		}
	}

	/**
	 * Set the property value if it accepts the string type
	 * @param	strValue	The new value for the property.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 * @throws	VetoChangeException		If a listener prevents the property from changing its value
	 */
	public void setValue(String strValue) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(strValue);
	}

	/**
	 * Set the property value if it accepts the int type
	 * @param	iValue	The new value for the property.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 * @throws	VetoChangeException		If a listener prevents the property from changing its value
	 */
	public void setValue(int iValue) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(iValue);
	}

	/**
	 * Set the property value if it accepts the float type
	 * @param	fValue	The new value for the property.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 * @throws	VetoChangeException		If a listener prevents the property from changing its value
	 */
	public void setValue(float fValue) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(fValue);
	}

	/**
	 * Set the property value if it accepts the list type
	 * @param	arrList	The new value for the property.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 * @throws	VetoChangeException		If a listener prevents the property from changing its value
	 */
	public void setValue(String [] arrList) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(arrList);
	}

	/**
	 * Set the property value if it accepts the PropertyMap type
	 * @param	propMap	The new value for the property.
	 * @throws	IncompatiblePropTypeException	If the property type does not accept this type
	 * @throws	VetoChangeException		If a listener prevents the property from changing its value
	 */
	public void setValue(PropertyMap propMap) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(propMap);
	}

	/**
	 * The user is responsible for ensuring that what he passed as an object is compatible with its type.
	 * A setValue call with such an object will fail anyway if the property does not support it.
	 */
	public void setValue(Object objValue) throws IncompatiblePropTypeException, VetoChangeException
	{
		set(objValue);
	}

	/**
	 * Order matters. Null and type are checked first, and an equal value returns without any
	 * event. A veto leaves the old value in place. The map subscriptions move and the value is
	 * stored before listeners hear of the change.
	 */
	private void set(Object objValue) throws IncompatiblePropTypeException, VetoChangeException
	{
		if(objValue == null && m_type == PropertyType.STRING) {
			objValue = "";
		}
		if(objValue == null) {
			throw new IncompatiblePropTypeException("type=" + m_type + "; value=null");
		}
		Class<?> c = objValue.getClass();
		if(!checkType(c)) {
			throw new IncompatiblePropTypeException("type=" + m_type + "; value=" + objValue);
		}
		Object oldValue = getValue();
		if(!isEqual(oldValue, objValue)) {
			if(!fireAboutToChangeNotification(oldValue, objValue)) {
				throw new VetoChangeException();
			}
			// Subscribing to the new map makes edits inside it reach this property's listeners as
			// change events.
			if(objValue instanceof PropertyMap) {
				((PropertyMap)objValue).addListener(this);
			}
			if(oldValue instanceof PropertyMap) {
				((PropertyMap)oldValue).removeListener(this);
			}
			m_value = objValue;
			fireChangedNotification(oldValue, objValue);
		}
	}

	/*
	 * Compares two objects to see if they're identical
	 */
	@SuppressWarnings("null")
	private boolean isEqual(Object value1, Object value2)
	{
		boolean bRet = false;
		try {
			switch(m_type) {
			case STRING: if(value1 != null && ((String)value1).equals(value2)) bRet = true; break;
			case INT: if(value1 != null && value2 != null && ((Integer)value1).intValue() == ((Integer)value2).intValue()) bRet = true; break;
			case FLOAT: if(value1 != null && value2 != null && ((Float)value1).floatValue() == ((Float)value2).floatValue()) bRet = true; break;
			case LIST: if(value1 != null && value2 != null) {
				String[] arr1 = (String[])value1;
				String[] arr2 = (String[])value2;
				if(arr1.length == arr2.length) {
					boolean bDiff = false;
					for(int i=0; i<arr1.length; ++i) {
						if(!arr1[i].equals(arr2[i])) {
							bDiff = true;
							break;
						}
					}
					if(!bDiff) {
						bRet = true;
					} else {
						bRet = false;
					}
				} };break;
			case PROPMAP: if(value1 != null && ((PropertyMap)value1).equals(value2)) bRet = true; break;
			default: bRet = false; break;
			}
		} catch(ClassCastException e) {
		}
		return bRet;
	}

	/**
	 * Call this method to ensure that a value is compatible with the
	 * property.
	 */
	public boolean checkType(Class<?> c)
	{
		final boolean bRet;
		switch(m_type) {
		case STRING: bRet = String.class.isAssignableFrom(c); break;
		case INT: bRet = Integer.class.isAssignableFrom(c); break;
		case FLOAT: bRet = Float.class.isAssignableFrom(c); break;
		case LIST: bRet = String [].class.isAssignableFrom(c); break;
		case PROPMAP: bRet = PropertyMap.class.isAssignableFrom(c); break;
		default: bRet = false; break;
		}
		return bRet;
	}

	/**
	 * Fires an update notification indicating that the given property is about to change
	 * 
	 * @param oldValue
	 *            the old value
	 * @param newValue
	 *            the new value
	 * @return boolean True if changing the property can proceed, false if any of the listeners requested to freeze the property's value.
	 */
	private boolean fireAboutToChangeNotification(Object oldValue, Object newValue)
	{
		// The first listener that returns false stops the loop, and later listeners are not asked.
		// A listener that throws is logged and counts as approval.
		boolean bRet;
		if(m_listeners.isEmpty()) {
			bRet = true;
		} else {
			bRet = true;
			Iterator<PropertyListener> it = m_listeners.elements();
			while(it.hasNext() && bRet) {
				try {
					bRet &= it.next().onPropertyAboutToChange(this, oldValue, newValue);
				} catch(Exception exp) {
					Logger.s_def.log("common.exception", exp, "Exception when firing property-about-to-change event.", null); 
				}
			}
		}
		return bRet;
	}

	/**
	 * Fires an update notification indicating that the given property
	 * has changed
	 */
	private void fireChangedNotification(Object oldValue, Object newValue)
	{
		// Every listener is called; one that throws is logged and does not stop the rest.
		if(!m_listeners.isEmpty()) {
			Iterator<PropertyListener> it = m_listeners.elements();
			while(it.hasNext()) {
				try {
					it.next().onPropertyChanged(this, oldValue, newValue);
				} catch(Exception exp) {
					Logger.s_def.log("common.exception", exp, "Exception when firing property-change event.", null); 
				}
			}
		}
	}

	/**
	 * Nested map changes are reported with the map as both old and new value; the action and the
	 * inner property are not forwarded.
	 */
	@Override
	public void onPropertyMapChanged(PropertyMap propMap, PropertyMapListener.Action action, Property prop)
	{
		fireChangedNotification(propMap, propMap);
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Property[");
		sb.append("propname="); sb.append(getName());
		sb.append(";type="); sb.append(getType());
		sb.append(";value=");
		try {
			sb.append(getValueAsString());
		} catch(IncompatiblePropTypeException e) {
			sb.append("<invalid value>");
		}
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * Writes {"name","type","value"}. Scalars are written as strings, for example INT 42 becomes
	 * "42". LIST becomes a JSON array, and PROPMAP is wrapped in an array. IOException is logged.
	 */
	public void serialize(JsonGenerator jsonGenerator)
	{
		try {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("name", m_strName);
			jsonGenerator.writeStringField("type", m_type.name());
			jsonGenerator.writeFieldName("value");
			switch(m_type) {
				case STRING: case INT: case FLOAT: {
					jsonGenerator.writeString(getValue().toString());
					} break;
				case LIST: {
					String[] arrStr = ((String[])getValue());
					jsonGenerator.writeObject(Arrays.asList(arrStr));
					} break;
				case PROPMAP: {
					jsonGenerator.writeStartArray();
					((PropertyMap)getValue()).serialize(jsonGenerator);
					jsonGenerator.writeEndArray();
					} break;
				default:
					Logger.s_def.log("warning", "Cannot serialize property of type {0}. Propname={1}", m_type.toString(), m_strName); 
					break;
			}
			jsonGenerator.writeEndObject();
		} catch(JsonGenerationException jsongenex) {
			Logger.s_def.logException(jsongenex);
		} catch(IOException e) {
			Logger.s_def.logException(e);
		}
	}

	/**
	 * The parser must be positioned inside the object, because fields are read until END_OBJECT. A
	 * missing name or type throws JsonParseException. A non-numeric INT or FLOAT value throws
	 * NumberFormatException. If construction fails, the error is logged and null is returned.
	 */
	static public Property deserialize(JsonParser jsonParser) throws JsonParseException, IOException
	{
		String strName = null;
		Object objValue = null;
		PropertyType propType = null;

		String strValue = null;
		while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
			if(jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
				String strFieldName = jsonParser.getCurrentName();
				// Move to the field's value token before reading it.
				jsonParser.nextToken();
				if("name".equals(strFieldName)) {
					strName = jsonParser.getText();
				} else if("type".equals(strFieldName)) {
					propType = PropertyType.fromString(jsonParser.getText());
				} else if("value".equals(strFieldName)) {
					JsonToken crtToken = jsonParser.getCurrentToken();
					if(crtToken == JsonToken.VALUE_STRING) {
						strValue = jsonParser.getText();
					} else {
						// Any value that is not a string token is handed to
						// PropertyMap.deserialize.
						objValue = PropertyMap.deserialize(jsonParser);
					}
				}
			}
		}
		if(strName == null || propType == null) {
			throw new JsonParseException("Invalid data", null);
		}
		switch(propType) {
			// A missing STRING value stays null, and set() turns it into "".
			case STRING: objValue = strValue; break;
			case INT: objValue = Integer.parseInt(strValue); break;
			case FLOAT: objValue = Float.parseFloat(strValue); break;
			case LIST: case PROPMAP: break;
			default:
				Logger.s_def.log("warning", "Cannot deserialize property of type {0}", propType.toString()); 
				break;
		}
		Property prop;
		try {
			prop = new Property(strName, propType, objValue, null);
		} catch(Exception e) {
			Logger.s_def.logException(e);
			prop = null;
		}
		return prop;
	}


}
