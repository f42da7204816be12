package daldario.common.util;

/**
 * All classes that fire events must define a <i>Listener</i> class 
 * that extends this interface and have a corresponding <i>ListenerList</i>.
 */
public interface Listener
{
}
