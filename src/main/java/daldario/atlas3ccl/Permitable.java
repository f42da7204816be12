package daldario.atlas3ccl;

import daldario.atlas3ccl.protocol.CCLResult;

/**
 * Interface to determine what classes have Permissions.
 * 
 */
public interface Permitable {

	/**
	 * @return The {@link Permissions} associated with this Permitable object.
	 */
	public Permissions getPermissions();

	/**
	 * Sets all the permissions for this {@link Permitable} object. The permissions
	 * for this object will be overwritten by the permissions in the builder.
	 * 
	 * @param builder The complete map of permissions to use for this object.
	 */
	public CCLResult setPermissions(PermissionsBuilder builder);
}
