/*
 * Declares one integer size query for implementing types to report.
 */
package daldario.common.util;

public interface Sizeable {

   int getSize();

}
