package daldario.common.util;

/**
 * Helper class that aides with type conversions. Used to permit easy retrieval of set values.
 */
public class TypeUtil {

   /**
    * Provides an easy way to get the int value of a variable as an object. If the object is a Number, the native int is
    * extracted from it. Otherwise, the string value is parsed to get the int.
    * 
    * @param obj An object that represents an int.
    * @return The integer value of <i>obj</i>.
    * @throws NumberFormatException If the string conversion failed because it can't be parsed.
    */
   public static int toInt(Object obj) throws NumberFormatException {
      int i;

      // Numbers are narrowed rather than parsed. Example: a Double 3.9 gives 3, while the string
      // "3.9" throws NumberFormatException.
      if (obj instanceof Number) {
         i = ((Number) obj).intValue();
      } else {
         // A null obj fails here with NullPointerException, not NumberFormatException.
         String str = obj.toString();
         i = Integer.parseInt(str);
      }

      return i;
   }

   /**
    * Provides an easy way to get the long value of a variable as an object. If the object is a Number, the native long is
    * extracted from it. Otherwise, the string value is parsed to get the long.
    * 
    * @param obj An object that represents a long.
    * @return The long value of <i>obj</i>.
    * @throws NumberFormatException If the string conversion failed because it can't be parsed.
    */
   public static long toLong(Object obj) throws NumberFormatException {
      long l;

      if (obj instanceof Number) {
         // Floating-point numbers are truncated toward zero, so 2.7 gives 2.
         l = ((Number) obj).longValue();
      } else {
         String str = obj.toString();
         l = Long.parseLong(str);
      }

      return l;
   }

   /**
    * Provides an easy way to get the float value of a variable as an object. If the object is a Number, the native float
    * is extracted from it. Otherwise, the string value is parsed to get the float.
    * 
    * @param obj An object that represents a float.
    * @return The float value of <i>obj</i>.
    * @throws NumberFormatException If the string conversion failed because it can't be parsed.
    */
   public static float toFloat(Object obj) throws NumberFormatException {
      float f;

      if (obj instanceof Number) {
         // A double outside the float range becomes infinity, and extra precision is rounded away.
         f = ((Number) obj).floatValue();
      } else {
         String str = obj.toString();
         f = Float.parseFloat(str);
      }

      return f;
   }

   /**
    * Provides an easy way to get the double value of a variable as an object. If the object is a Number, the native double
    * is extracted from it. Otherwise, the string value is parsed to get the double.
    * 
    * @param obj An object that represents a double.
    * @return The double value of <i>obj</i>.
    * @throws NumberFormatException If the string conversion failed because it can't be parsed.
    */
   public static double toDouble(Object obj) throws NumberFormatException {
      double d;

      if (obj instanceof Number) {
         d = ((Number) obj).doubleValue();
      } else {
         String str = obj.toString();
         // Non-Number objects are parsed from their toString text, so anything printing as a valid
         // double is accepted.
         d = Double.parseDouble(str);
      }

      return d;
   }

   /**
    * Provides an easy way to get the boolean value of a variable as an object. If the object is a Number, the check is
    * based on non-zero. If it is not a Number, it is assumed to be an indication of a boolean setting (either yes/no, or
    * true/false).
    * 
    * @param obj An object that represents a boolean value.
    * @return The boolean value of <i>obj</i>.
    * @throws NumberFormatException If the string conversion failed because it can't be parsed.
    */
   public static boolean toBoolean(Object obj) throws NumberFormatException {
      boolean b;

      // Boolean is checked before Number, so Boolean objects are never routed through the string
      // parse.
      if (obj instanceof Boolean) {
         b = (Boolean) obj;
      } else if (obj instanceof Number) {
         // Tested after narrowing to int, so a Double 0.5 counts as false.
         if (((Number) obj).intValue() != 0) {
            b = true;
         } else {
            b = false;
         }
      } else {
         String str = obj.toString();
         // Anything that is neither Boolean nor Number is handed to StringUtil.parseBoolean as
         // text.
         b = StringUtil.parseBoolean(str);
      }

      return b;
   }
}
