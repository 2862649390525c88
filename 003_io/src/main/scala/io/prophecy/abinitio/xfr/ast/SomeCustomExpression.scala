/*
 * Wraps a single expression and passes term and function collection straight through to it,
 * unchanged.
 */
package io.prophecy.abinitio.xfr.ast

case class SomeCustomExpression(expression: CustomExpression) extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] = expression.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = expression.collectFunctions()
}
