/*
 * Source position in an expression's text, given as line and column.
 */
package io.prophecy.abinitio.xfr.parse

case class Location(line: Int, column: Int) {
  /**
   * Formats as line:column, so Location(3, 14) prints as 3:14.
   */
  override def toString(): String = s"$line:$column"
}
