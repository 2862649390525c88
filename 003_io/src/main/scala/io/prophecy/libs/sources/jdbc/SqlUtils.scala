/*
 * Builds SQL text for JDBC writes by formatting Row values as SQL literals and combining an INSERT
 * and/or UPDATE or DELETE statement into one MERGE. The MERGE leaves a %s placeholder for its
 * VALUES rows. Colon parameters are renamed with a prefix that no source column uses.
 */
package io.prophecy.libs.sources.jdbc

import org.apache.spark.sql.Row

import java.sql.{SQLException, Statement, Timestamp}
import java.util.Date

object SqlUtils {

  /**
   * Strings have embedded quotes doubled, so O'Brien becomes 'O''Brien', and null becomes the
   * keyword NULL.
   */
  def formatValue(value: Any): String = {
    if (value == null) "NULL"
    else
      value match {
        case s: String    => "'" + s.replaceAll("'", "''") + "'"
        case d: Timestamp => "'" + d.toString + "'"
        // Other Date values are turned into Timestamps so they print in Timestamp form.
        case d: Date      => formatValue(new Timestamp(d.getTime))
        case _ => value.toString()
      }
  }

  def getMergeStatement(sourceColList: Array[String], insertSQL: String, updateSQL: String): String = {
    val target    = extractTableName(if (updateSQL != null) updateSQL else insertSQL)
    val colPrefix = findUniquePrefix(sourceColList)
    val sourceColumns = sourceColList.map(colPrefix + _).mkString(", ")
    var insertStmt: String = null
    var updateStmt: String = null
    // This always-false condition means that, with no update SQL, every source row is unmatched
    // and only the insert branch applies.
    var matchClause = "1=2"
    if (insertSQL != null) {
      insertStmt = insertSQL
        .stripSuffix(";")
        .replaceFirst("(?i)INSERT\\s+INTO\\s+" + target, "INSERT ")
        .replaceAll(":", colPrefix)
    }
    if (updateSQL != null) {
      // The update SQL must contain a WHERE, or updateClauses(1) throws; any text after a WITH in
      // it is dropped.
      val updateClauses = updateSQL.trim.stripSuffix(";").split("(?i)WHERE ")
      updateStmt =
        if (updateClauses(0).trim.toUpperCase().startsWith("DELETE")) "DELETE"
        else
          updateClauses(0)
            .replaceFirst("(?i)UPDATE\\s+" + target + "\\s+SET", "UPDATE SET")
            .replaceAll(":", colPrefix)
      val whereParts  = updateClauses(1).split(" (?i)WITH ")
      matchClause = whereParts(0)
        .split(" (?i)AND ")
        .map(_.replace(":", colPrefix))
        .mkString(" AND ")
    }
    "MERGE INTO " + target + " as target " +
      "USING (VALUES %s ) " + "AS source (" + sourceColumns + ") " + "ON " + matchClause +
      (if (updateStmt != null) " WHEN MATCHED THEN " + updateStmt else "") + (
        if (insertStmt != null) " WHEN NOT MATCHED THEN " + insertStmt else ""
      )
  }

  def findUniquePrefix(colList: Array[String]): String = {
    var prefix = "v@"
    // With a column named v@_x, the prefix grows to v@@_, so a rewritten :x cannot clash with a
    // source column.
    while (colList.exists(_.toLowerCase.startsWith(prefix + "_"))) {
      prefix = prefix + "@"
    }
    prefix + "_"
  }

  def extractTableName(sqlClause: String): String = {
    val tokens = sqlClause.split("\\s+")
    // For UPDATE t SET, the table is the second token; for INSERT INTO t, it is the third.
    if (tokens(0).trim.toUpperCase.contains("UPDATE")) tokens(1).trim else tokens(2).trim
  }

  /* produce a value string for sql insert statement */
  def formatRow(row: Row): String =
    "(" + row.toSeq.map(formatValue).mkString(", ") + ")"

  def executeStmt(stmt: Statement, sqlStmt: String): Unit =
    try stmt.execute(sqlStmt)
    catch {
      case ex: SQLException =>
        println("Exception while updating data. \nSQL: " + sqlStmt + "\nMessage: " + ex.getMessage)
        throw ex
    }

}
