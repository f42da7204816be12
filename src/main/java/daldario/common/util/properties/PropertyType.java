/*
 * Names the kinds of value a property can hold and parses those names.
 */
package daldario.common.util.properties;

public enum PropertyType {
  INT, FLOAT, STRING, LIST, PROPMAP;
  
  public static PropertyType fromString(String str) {
    PropertyType pt = null;
    
    // Matching ignores case, so "int" gives INT; null or unknown text yields null.
    if("INT".equalsIgnoreCase(str)) pt = INT;
    else if("FLOAT".equalsIgnoreCase(str)) pt = FLOAT;
    else if("STRING".equalsIgnoreCase(str)) pt = STRING;
    else if("LIST".equalsIgnoreCase(str)) pt = LIST;
    else if("PROPMAP".equalsIgnoreCase(str)) pt = PROPMAP;
    
    return pt;
  }
}
