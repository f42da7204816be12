/*
 * Marker interface with no methods; ListenerRegistry bounds its element type by it.
 */
package daldario.util;

public interface Listener {

}
