/*
 * A row of expression values whose collection methods return Nil without looking into values.
 */
package io.prophecy.abinitio.xfr.ast

case class UDFRowCustomExpression(values: Seq[CustomExpression]) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = Nil

  override def collectFunctions(): List[FunctionCustomExpression] = Nil
}
