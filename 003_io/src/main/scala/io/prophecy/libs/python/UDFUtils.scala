/*
 * Exposes the lookup functions and lookup builders of io.prophecy.libs with List parameters in
 * place of varargs. Each method passes its arguments straight to the same-named libs function,
 * spreading each List with `: _*`. Results and errors are therefore those of the libs function.
 */
package io.prophecy.libs.python

import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction

object UDFUtils {

  import io.prophecy.libs

  def lookup(lookupName: String, cols: List[Column]): Column =
    libs.lookup(lookupName, cols: _*)

  def lookup_last(lookupName: String, cols: List[Column]): Column =
    libs.lookup_last(lookupName, cols: _*)

  def lookup_match(lookupName: String, cols: List[Column]): Column =
    libs.lookup_match(lookupName, cols: _*)

  def lookup_count(lookupName: String, cols: List[Column]): Column =
    libs.lookup_count(lookupName, cols: _*)

  def lookup_row(lookupName: String, cols: List[Column]): Column =
    libs.lookup_row(lookupName, cols: _*)

  def lookup_row_reverse(lookupName: String, cols: List[Column]): Column =
    libs.lookup_row_reverse(lookupName, cols: _*)

  def lookup_nth(lookupName: String, cols: List[Column]): Column =
    libs.lookup_nth(lookupName, cols: _*)

  def createLookup(name:     String,
                   df:       DataFrame,
                   spark:    SparkSession,
                   keyCols:  List[String],
                   rowCols:  List[String]
  ): UserDefinedFunction =
    // keyCols fill the first varargs list and rowCols the second, so the key and row column lists
    // reach libs in the order given.
    libs.createLookup(name, df, spark, keyCols: _*)(rowCols: _*)

  def createRangeLookup(name:         String,
                        df:           DataFrame,
                        spark:        SparkSession,
                        minColumn:    String,
                        maxColumn:    String,
                        valueColumns: List[String]
  ): UserDefinedFunction =
    // Only valueColumns is a List here; the min and max column names pass through as single
    // strings.
    libs.createRangeLookup(name, df, spark, minColumn, maxColumn)(valueColumns: _*)

}
