package daldario.atlas3ccl;

/**
 * Represents permission to access protected properties
 */
public enum Permission {
  /**
   * READ and NOTIFY share bit 0x01. ALL is the OR of the four bits, 0x0F.
   */
  NONE(0x00), READ(0x01), NOTIFY(0x01), UPDATE(0x02), REMOVE(0x04), SETPERM(
      0x08), ALL(0x0F);
  
  private final int m_iBitFlag;
  
  Permission(int iBitFlag) {
    m_iBitFlag = iBitFlag;
  }
  
  public int getValue() {
    return m_iBitFlag;
  }
  
  /**
   * Gets the first Permission with the given value
   * 
   * @param num
   * @return
   */
  public static Permission valueOf(Integer num) {
    // Null, or a value with no exact match, returns null, so combined bits such as 0x03 match
    // nothing. For 0x01, READ wins because it is declared before NOTIFY.
    Permission p = null;
    
    if (num == null)
      return p;
    
    final int iMask = num.intValue();
    Permission[] perms = Permission.values();
    for (int i = 0; i < perms.length; i++) {
      if (perms[i].getValue() == iMask) {
        p = perms[i];
        break;
      }
    }

    return p;
  }
  
}
