/*
 * Signals an element whose priority level matches none defined for a queue; being a
 * CapacityExceededException, a catch of that type also catches it.
 */
package daldario.common.util;

public class InvalidPriorityLevelException extends CapacityExceededException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so only code in this package can create this
	 * exception.
	 */
	InvalidPriorityLevelException()
    {
        super();
    }

    InvalidPriorityLevelException(String message)
    {
        super(message);
    }

    InvalidPriorityLevelException(Throwable cause)
    {
        super(cause);
    }

    InvalidPriorityLevelException(String message,
                                  Throwable cause)
    {
        super(message, cause);
    }
}
