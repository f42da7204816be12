/*
 * Holds a property name, a value and its declared type, and renders the value as text according to
 * that type. toString embeds that text and puts a marker in its place when rendering fails.
 */
package daldario.property;

public class Property2 implements PropertyInterface {
  
  private String propName;
  private Object value;
  private PropertyType type;
  
  public String getPropName() {
    return this.propName;
  }

  public PropertyType getType() {
    return this.type;
  }
  
  public Object getValue() {
    return this.value;
  }
  
  public String getStringValue() throws PropertyException {
    String result; 
    
    try {
      Object v = getValue();
      
      // A missing type is reported as an error rather than guessed from the value's class.
      if (type == null) throw new PropertyException();
      switch(type) {
      case STRING:
        // Each case casts the value to the class its type implies, and a mismatch raises
        // ClassCastException, which is rethrown below as PropertyException.
        result = (String)v;
        break;
      case INT:
        result = ((Integer)v).toString();
        break;
      case FLOAT:
        result = ((Float)v).toString();
        break;
      case LIST:
        String[] strings = (String[])v;

        StringBuilder sb = new StringBuilder();
        
        for (int i=0; i < strings.length; ++i) {
          // LIST joins its elements with commas and no spaces, so {"a","b"} gives "a,b" and an
          // empty array gives "".
          if (i > 0) sb.append(",");
          sb.append(strings[i]);
        }
        
        result = sb.toString();
        break;
      case PROPMAP:
        result = ((PropertyMap2)v).toString();
        break;
      default:
        throw new PropertyException();
      }
      
    } catch (ClassCastException cce) {
      throw new PropertyException();
    }
    
    return result;
  } //--- getStringValue
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    sb.append("Property[");
    sb.append("propname=").append(getPropName()).append(";");
    sb.append("type=").append(getType()).append(";");
    sb.append("value=");
    try {
      sb.append(getStringValue());
    } catch (PropertyException e) {
      sb.append("<invalid value>");
    }
    
    sb.append("]");
    return sb.toString();
  } //--- toString
  
} //--- Property2
