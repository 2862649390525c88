/*
 * Wraps a custom expression as a default value; `toScala` quotes its text, and `getValue` returns
 * an empty string.
 */
package io.prophecy.libs
import io.prophecy.abinitio.xfr.ast.CustomExpression

case class FFExpressionDefaultVal(value: CustomExpression) extends FFDefaultVal {
  override def toScala: String = s"""FFExpressionDefaultVal(\"${value}\")"""

  override def toString: String = s"""$value"""

  override def getValue: String = ""

}
