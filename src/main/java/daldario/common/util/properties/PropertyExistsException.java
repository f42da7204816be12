/*
 * Checked exception with the standard message and cause constructors; callers must catch or
 * declare it.
 */
package daldario.common.util.properties;

public class PropertyExistsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PropertyExistsException()
	{
		super();
	}

	public PropertyExistsException(String message)
	{
		super(message);
	}

	public PropertyExistsException(Throwable cause)
	{
		super(cause);
	}

	public PropertyExistsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
