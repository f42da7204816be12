package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.util.ArgumentChecks;
import daldario.atlas3ccl.protocol.CCLResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PropertyMap is a simple collection mapping that provides both type
 * checking/conversion and marshaling functionality to read/serialize the data
 * within. Immutable; properties cannot be added after it is constructed.
 * 
 * 
 */
public class PropertyMap {

	/**
	 * Unmodifiable mapping of {@link String} name → {@link PropertyMapItem}s.
	 */
	private final Map<String, PropertyMapItem> m_mapPropertyItems;

    /**
     * @param map The mapping of {@link String} name → {@link PropertyMapItem}s.
     *            The map is copied.
     */
    public PropertyMap(Map<String, PropertyMapItem> map) {
      ArgumentChecks.checkNotNull(map, "map");
      // The map is copied before wrapping, so later changes to the caller's map do not show here.
      // The wrapper also rejects writes made through this object.
      m_mapPropertyItems = Collections.unmodifiableMap(new HashMap<>(map));
    }

    public PropertyMap(List<PropertyMapItem> list) {
      ArgumentChecks.checkNotNull(list, "list");
      Map<String, PropertyMapItem> mapItems = new HashMap<>(list.size());
      for(PropertyMapItem item : list) {
        // When items share a name, the later one in the list wins.
        mapItems.put(item.getName(), item);
      }
      m_mapPropertyItems = Collections.unmodifiableMap(mapItems);
    }

	/**
	 * Gets the property for the map key with the given name.
	 * 
	 * @param strName The name of the property to find.
	 * @return The property for the given name; null if there is no such property
	 *         with that name.
	 */
	public PropertyMapItem getProperty(String strName) {
      return m_mapPropertyItems.get(strName);
    }

	/**
	 * This method signature is similar to {@link Map#size()}.
	 * 
	 * @return The count of return values from the call to
	 *         {@link #getPropertyIterator()}. Always zero or positive.
	 */
	public int getSize() {
      return m_mapPropertyItems.size();
    }

	/**
	 * @return The name/{@link PropertyMapItem} entries as an
	 *         {@link AtlasIterator}. Never null.
	 */
	public AtlasIterator<String, PropertyMapItem> getPropertyIterator() {
      return new AtlasIterator<>(m_mapPropertyItems);
    }

    static PropertyMap jsonListToPropertyMap(List<?> list) {
      Iterator<?> iter = list.iterator();
      Map<String, PropertyMapItem> map = new HashMap<>(list.size());
      while(iter.hasNext()) {
          Object value = iter.next();
          // Elements that are not maps are skipped without a log entry.
          if (value instanceof Map) {
              Map<?, ?> mapProperty = (Map<?, ?>) value;
              try {
                  String strName = mapProperty.get("name").toString();
                  Property.Type type =
                      Property.Type.fromString(mapProperty.get("type").toString());
                  Object objValue = mapProperty.get("value");

                  // convert to our class type
                  objValue = type.convertFrom(objValue);
                  
                  map.put(strName, new PropertyMapItem(strName, type, objValue));
              } catch(IllegalArgumentException err) {
              	Logger.defaultLogger.logThrown(err);
              }
          }
      }
      
      // The constructor copies the map again, so the result does not share this local map.
      return new PropertyMap(map);
    }

    /**
     * @return List of maps, for example,
     *         List (
     *         Map ("name"="foo", "type"="STRING", "value"="mymessage")
     *         )
     */
    List<Map<String, String>> toJsonList() {
        List<Map<String, String>> list = new ArrayList<>(getSize());
        AtlasIterator<String, PropertyMapItem> iter = getPropertyIterator();
        while(iter.hasNext()) {
        	PropertyMapItem item = iter.next().value;
            Map<String, String> propMap = new HashMap<>(3);
            propMap.put("name", item.getName());
            propMap.put("type", item.getType().name());
            // Every value is written as a string, for example INT 3 as "3"; convertFrom parses it
            // back when the list is read.
            propMap.put("value", item.getValue().toString());
            list.add(propMap);
        }
        return list;
    }
  
    /**
     * A named, typed value inside a {@link PropertyMap}. It has no
     * {@link PropertyBag} and no permissions; the operations that need them throw
     * {@link UnsupportedOperationException}.
     * 
     * @see PropertyMap#getPropertyIterator()
     */
    public static class PropertyMapItem extends Property {

        public PropertyMapItem(String strName, Type type, Object value) {
        	// There is no owning bag, so the methods below that would need one throw instead.
        	super(null, strName, type, value);
        }

        @Override
        public Permissions getPermissions() {
        	throw new UnsupportedOperationException("PropertyMapItem does not support getPermissions.");
        }
        
        @Override
        public CCLResult setPermissions(PermissionsBuilder bldr) {
        	throw new UnsupportedOperationException("PropertyMapItem does not support setPermissions.");
        }

        @Override
        public PropertyBag getPropertyBag() {
        	throw new UnsupportedOperationException("PropertyMapItem does not support getPropertyBag.");
        }

        @Override
        public CCLResult update(Object newValue) {
        	throw new UnsupportedOperationException("PropertyMapItem does not support setPermissions.");
        }
        
    }
}
