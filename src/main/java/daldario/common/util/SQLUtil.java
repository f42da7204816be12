/*
 * Closes JDBC statements, result sets and connections without throwing: each helper skips a null
 * argument and hands back any SQLException from close, or null when nothing failed.
 */
package daldario.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.jcip.annotations.Immutable;

/**
 * Container for misc SQL utilities.
 **/
@Immutable
public class SQLUtil {
   /**
    * The private constructor keeps this holder of static helpers from being instantiated.
    */
   private SQLUtil() {
   }


   public static SQLException closeStatement(Statement statement) {
      SQLException exp = null;
      if (statement != null) {
         try {
            statement.close();
         } catch (SQLException e) {
            // The exception is kept rather than thrown, so a caller can close several resources in
            // a row and still check each failure.
            exp = e;
         }
      }
      return exp;
   }


   public static SQLException closeResultSet(ResultSet rs) {
      SQLException exp = null;
      if (rs != null) {
         try {
            rs.close();
         } catch (SQLException e) {
            exp = e;
         }
      }
      return exp;
   }


   public static SQLException closeConnection(Connection conn) {
      SQLException exp = null;
      if (conn != null) {
         try {
            conn.close();
         } catch (SQLException e) {
            exp = e;
         }
      }
      return exp;
   }
}
