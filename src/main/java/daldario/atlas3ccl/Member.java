/*
 * Base class for members of an Atlas. It stores the owning Atlas, an id and a property bag created
 * for this member, and bases equality, hash code and string form on the id alone.
 */
package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;

public abstract class Member {

  private final Atlas m_atlas;
  private final String m_strId;
  private final PropertyBag m_propBag;
  
  Member(Atlas atlas, String strId) {
    ArgumentChecks.checkNotNull(atlas, "atlas");
    ArgumentChecks.checkNotNull(strId, "strId");
    m_atlas   = atlas;
    m_strId   = strId;
    m_propBag = new PropertyBag(this);
  }
  
  public String getId() {
    return m_strId;
  }
  
  public PropertyBag getProperyBag() {
    return m_propBag;
  }
  
  public Atlas getAtlas() {
    return m_atlas;
  }
  
  @Override
  public int hashCode() {
    return m_strId.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Member) {
      // Members of different subclasses with the same id compare equal, which matches hashCode's
      // use of the id.
      return m_strId.equals(((Member) obj).getId());
    }
    else {
      return false;
    }
  }
  
  @Override
  public String toString() {
    return getId();
  }
  
  abstract boolean hasMember(ClientSession clientSession);
  
}
