/*
 * Holds five operation flags (create, read, update, delete, move), five matching grant flags and a
 * manager flag, and converts the operation flags to and from a verb string of single letters.
 * parsePermissionVerb sets flags from the letters, with '*' setting all five operations; toString
 * writes only the set operation flags, in the fixed order c, r, u, d, m. Grant and manager flags
 * never appear in the string, so a round trip keeps only the operations.
 */
package daldario.common.security;

import java.io.Serializable;

public class PermissionSet implements Serializable 
{
	private static final long serialVersionUID = -8961693675504212593L;

	/**
	 * Each constant wraps one letter; toString yields that letter, which PermissionSet.toString
	 * appends.
	 */
	public enum PermissionVerb
	{
		CREATE('c'),
		READ('r'),
		UPDATE('u'),
		DELETE('d'),
		MOVE('m'),
        ALL('*');
		
		private final char m_cPermissionVerb;
		
		/**
		 * 
		 * @param cPermissionVerb
		 */
		PermissionVerb(char cPermissionVerb)
		{
			m_cPermissionVerb = cPermissionVerb;
		}
		
		@Override
		public String toString()
		{
			return String.valueOf(m_cPermissionVerb);
		}
		
		public char toChar()
		{
			return m_cPermissionVerb;
		}
		
	    /**
	     * Get verb
	     * 
	     * @param cPermissionVerb
	     * @return the verb, or null for an unknown character
	     */
	    public static PermissionVerb parsePermissionVerb(char cPermissionVerb)
	    {
	    	// Matching is case-sensitive, so 'R' or any unlisted character returns null, which the
	    	// string parser skips.
	    	PermissionVerb permVerb = null;
	    	
	    	if(cPermissionVerb == '*')
	    	{
	    		permVerb = ALL;
	    	}
	    	else if(cPermissionVerb == 'c')
	    	{
	    		permVerb = CREATE;
	    	}
	    	else if(cPermissionVerb == 'r')
	    	{
	    		permVerb = READ;
	    	}
	    	else if(cPermissionVerb == 'u')
	    	{
	    		permVerb = UPDATE;
	    	}
	    	else if(cPermissionVerb == 'd')
	    	{
	    		permVerb = DELETE;
	    	}
	    	else if(cPermissionVerb == 'm')
	    	{
	    		permVerb = MOVE;
	    	}
	   
	        return permVerb;
	    }
	}
	
	/**
	 * Operation flags, the only ones written to or read from a verb string.
	 */
	private boolean m_bCanRead;
	private boolean m_bCanCreate;
	private boolean m_bCanUpdate;
	private boolean m_bCanMove;
	private boolean m_bCanDelete;
	
	/**
	 * Grant flags, like the manager flag, change only through their setters or the copy
	 * constructor.
	 */
	private boolean m_bCanGrantRead;
	private boolean m_bCanGrantUpdate;
	private boolean m_bCanGrantDelete;
	private boolean m_bCanGrantCreate;
	private boolean m_bCanGrantMove;	
	
	private boolean m_bCanCreateManager;
	
	public PermissionSet()
	{

	}
	
	/**
	 * Copies all eleven flags, which AuthToken relies on to hand out and store copies; a null
	 * argument throws NullPointerException on the first getter.
	 */
	public PermissionSet(PermissionSet permissionSet)
	{
		setCanCreate(permissionSet.isCanCreate());
		setCanRead(permissionSet.isCanRead());
		setCanUpdate(permissionSet.isCanUpdate());
		setCanDelete(permissionSet.isCanDelete());
		setCanMove(permissionSet.isCanMove());
		setCanGrantCreate(permissionSet.isCanGrantCreate());
		setCanGrantRead(permissionSet.isCanGrantRead());
		setCanGrantUpdate(permissionSet.isCanGrantUpdate());
		setCanGrantDelete(permissionSet.isCanGrantDelete());
		setCanGrantMove(permissionSet.isCanGrantMove());
		setCanCreateManager(permissionSet.isCanCreateManager());
	}

	public boolean isCanRead() {
		return m_bCanRead;
	}

	public void setCanRead(boolean canRead) {
		this.m_bCanRead = canRead;
	}

	
	public boolean isCanCreate() {
		return m_bCanCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.m_bCanCreate = canCreate;
	}

	public boolean isCanUpdate() {
		return m_bCanUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.m_bCanUpdate = canUpdate;
	}
	
	public boolean isCanMove() {
		return m_bCanMove;
	}

	public void setCanMove(boolean canMove) {
		this.m_bCanMove = canMove;
	}
	
	
	public boolean isCanDelete() {
		return m_bCanDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.m_bCanDelete = canDelete;
	}

	public boolean isCanGrantRead() {
		return m_bCanGrantRead;
	}

	public void setCanGrantRead(boolean canGrantRead) {
		this.m_bCanGrantRead = canGrantRead;
	}
	
	public boolean isCanGrantUpdate() {
		return m_bCanGrantUpdate;
	}

	public void setCanGrantUpdate(boolean canGrantUpdate) {
		this.m_bCanGrantUpdate = canGrantUpdate;
	}

	
	public boolean isCanGrantDelete() {
		return m_bCanGrantDelete;
	}

	public void setCanGrantDelete(boolean canGrantDelete) {
		this.m_bCanGrantDelete = canGrantDelete;
	}

	public boolean isCanGrantCreate() {
		return m_bCanGrantCreate;
	}

	public void setCanGrantCreate(boolean canGrantCreate) {
		this.m_bCanGrantCreate = canGrantCreate;
	}
	
	
	public boolean isCanGrantMove() {
		return m_bCanGrantMove;
	}

	public void setCanGrantMove(boolean canGrantMove) {
		this.m_bCanGrantMove = canGrantMove;
	}

	public boolean isCanCreateManager() {
		return m_bCanCreateManager;
	}

	public void setCanCreateManager(boolean canCreateManager) {
		this.m_bCanCreateManager = canCreateManager;
	}

	@Override
	public String toString()
	{
		// E.g. read and delete set gives "rd"; with no operation flags the result is empty. This
		// is the string AuthToken stores as its verb after setPermissionSet.
		StringBuilder buff = new StringBuilder();
 
		buff.append(m_bCanCreate ? PermissionVerb.CREATE : ""); 
		buff.append(m_bCanRead ? PermissionVerb.READ : ""); 
		buff.append(m_bCanUpdate ? PermissionVerb.UPDATE : "");
		buff.append(m_bCanDelete ? PermissionVerb.DELETE : ""); 
		buff.append(m_bCanMove ? PermissionVerb.MOVE : "");

		return buff.toString();
	}
	
	// static methods
    public static PermissionSet parsePermissionVerb(String strVerb)
    {
    	PermissionSet permSet = null;
    	
    	// A null or empty verb gives null, not an empty set.
    	if(strVerb != null && strVerb.length() != 0)
    	{
    		permSet = new PermissionSet();
    		
    		PermissionVerb permVerb;
    		int nLength = strVerb.length();
    		for(int index = 0; index < nLength; index++)
    		{
    			// Flags are only ever set true, so repeats and order don't matter: "rrx" grants
    			// read only, and "*r" grants all five.
    			permVerb = PermissionVerb.parsePermissionVerb(strVerb.charAt(index));
    			
    			if(permVerb != null)
    			{
    			
	    			// '*' takes every branch below.
	    			boolean bAll = (permVerb == PermissionVerb.ALL);
	    				    		
	    			if(bAll || permVerb == PermissionVerb.CREATE)
	    			{
	    				permSet.setCanCreate(true);
	    			}
	    			
	    			if(bAll || permVerb == PermissionVerb.READ)
	    			{
	    				permSet.setCanRead(true);
	    			}
	    			if(bAll || permVerb == PermissionVerb.UPDATE)
	    			{
	    				permSet.setCanUpdate(true);
	    			}
	    			
	    			if(bAll || permVerb == PermissionVerb.DELETE)
	    			{
	    				permSet.setCanDelete(true);
	    			}
	    			
	    			if(bAll || permVerb == PermissionVerb.MOVE)
	    			{
	    				permSet.setCanMove(true);
	    			}
    			}
    		}
    		
    	}
    	
        return permSet;
    }
}
