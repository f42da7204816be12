/*
 * Marker interface with no members beyond those of Listener.
 */
package daldario.property;

import daldario.util.Listener;

public interface PropertyMapInterface extends Listener{}
