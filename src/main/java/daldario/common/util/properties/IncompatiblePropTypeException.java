/*
 * Checked exception that Property throws when a value's class does not match the property type, or
 * when a conversion or a null value fails.
 */
package daldario.common.util.properties;

public class IncompatiblePropTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IncompatiblePropTypeException()
	{
		super();
	}

	public IncompatiblePropTypeException(String message)
	{
		super(message);
	}

	public IncompatiblePropTypeException(Throwable cause)
	{
		super(cause);
	}

	public IncompatiblePropTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
