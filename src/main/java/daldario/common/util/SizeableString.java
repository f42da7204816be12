/*
 * Wraps a string, storing null as empty, and reports its character count as its size.
 */
package daldario.common.util;

public class SizeableString implements Sizeable {

   private String m_str;

   public SizeableString(String str) {
      m_str = (str == null) ? "" : str;
   }

   @Override
   public int getSize() {
      return m_str.length();
   }


   @Override
   public String toString() {
      return m_str;
   }
}
