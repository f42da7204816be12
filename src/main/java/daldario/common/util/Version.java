package daldario.common.util;

/**
 * Version number can be set up to major/minor/minor/minor format e.g. 1.2.3.4, 2.2.1.1
 * This class is used to compare two versions
 */


public class Version implements Comparable<Version> {
   private final int m_iMajor;
   private final int m_iMinor1;
   private final int m_iMinor2;
   private final int m_iMinor3;
   private int m_iHash;

   /**
    * Constructor
    * @param iMajor major version
    * @param iMinor1 first minor
    * @param iMinor2 second minor
    * @param iMinor3 third minor
    */
   public Version (int iMajor, int iMinor1, int iMinor2, int iMinor3){
      m_iMajor = iMajor;
      m_iMinor1 = iMinor1;
      m_iMinor2 = iMinor2;
      m_iMinor3 = iMinor3;
      m_iHash = 0;
   }
   
   public Version (int iMajor, int iMinor1, int iMinor2){
      m_iMajor = iMajor;
      m_iMinor1 = iMinor1;
      m_iMinor2 = iMinor2;
      m_iMinor3 = 0;
      m_iHash = 0;
   }
   
   
   public Version (int iMajor, int iMinor1){
      m_iMajor = iMajor;
      m_iMinor1 = iMinor1;
      m_iMinor2 = 0;
      m_iMinor3 = 0;
      m_iHash = 0;
   }
   
   /**
    * Main constructor
    * @param strVer Version number in 'major.minor1.minor2..' format
    * @throws java.lang.NumberFormatException if strVer is invalid (syntax or data)
    */
   public Version (String strVer) throws NumberFormatException{
      String[] arrComponents;
      int iMajor, iMinor1, iMinor2, iMinor3;

      iMinor1 = iMinor2 = iMinor3 = 0;
      
      arrComponents = strVer.split( "\\." );
      // split drops trailing empty strings, so an input such as "." yields no components at all.
      if (arrComponents.length <= 0){
         throw new NumberFormatException();
      }
      // Components past the fourth are ignored. Non-numeric text throws NumberFormatException, and
      // a null string throws NullPointerException.
      iMajor = Integer.valueOf(arrComponents[0]);
      if (arrComponents.length >= 2){
         iMinor1 = Integer.valueOf( arrComponents[1] );
      }
      if (arrComponents.length >= 3){
         iMinor2 = Integer.valueOf( arrComponents[2] );
      }
      if (arrComponents.length >= 4){
         iMinor3 = Integer.valueOf( arrComponents[3] );
      }
      m_iMajor = iMajor;
      m_iMinor1 = iMinor1;
      m_iMinor2 = iMinor2;
      m_iMinor3 = iMinor3;
      m_iHash = 0;
   }

   @Override
   public String toString (){
     // Always prints all four components, even when fewer were given.
     return ("" + m_iMajor + "." + m_iMinor1 + "." + m_iMinor2 + "." + m_iMinor3);
   }

   /**
    * Get Major version number.
    * @return Major version number
    */
   public int getMajor(){
      return m_iMajor;
   }

   /**
    * Get Minor1 number.
    * @return Minor1 version number
    */
   public int getMinor1(){
      return m_iMinor1;
   }

   /**
    * Get Minor2 number.
    * @return Minor2 version number
    */
   public int getMinor2(){
      return m_iMinor2;
   }

   /**
    * Get Minor3 number.
    * @return Minor3 version number
    */
   public int getMinor3(){
      return m_iMinor3;
   }

   /**
    * Check the version number. IS the version number empty: 0.0.0.0 ?
    * @return True if version number empty.
    */
   public boolean isEmpty(){
      return ((m_iMajor == 0) && (m_iMinor1 == 0) && (m_iMinor2 == 0) && (m_iMinor3 == 0));
   }


   /**
    * Compares numerically field by field, major first. Example: 1.2 against 1.10 gives 2 - 10 =
    * -8, so 1.2 is lower. Only the sign is meant.
    */
   public int compareTo (Version ver){
      int iRet;

      iRet = m_iMajor - ver.m_iMajor;
      if (iRet == 0){
         iRet = m_iMinor1 - ver.m_iMinor1;
         if (iRet == 0){
            iRet = m_iMinor2 - ver.m_iMinor2;
            if (iRet == 0){
               iRet = m_iMinor3 - ver.m_iMinor3;
            }
         }
      }
      return iRet;
   }
   
   
   @Override
	public boolean equals(Object obj) {
		if (this == obj)
		    return true;
		if (!(obj instanceof Version))
		   return false;
	   Version ver = (Version)obj;
	   // Uses the same four fields as compareTo, so equality agrees with ordering.
	   if ((m_iMinor3 == ver.m_iMinor3)
		   && (m_iMinor2 == ver.m_iMinor2)
			 && (m_iMinor1 == ver.m_iMinor1)
			 && (m_iMajor == ver.m_iMajor))
	   return true;
		else
	   return false;
	}

   
   @Override
	public int hashCode() {//not perfect
		// 0 means not yet computed. A version whose hash really is 0 is recomputed each call, with
		// the same result.
		if (m_iHash == 0) {
		    int iHash = m_iMajor + 23;
		    iHash = 23 * iHash + m_iMinor1;
		    iHash = 23 * iHash + m_iMinor2;
		    iHash = 23 * iHash + m_iMinor3;
		    m_iHash = iHash;
		}
		return m_iHash;
	}
}
