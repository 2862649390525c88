/*
 * Field access on an expression: term and function collection passes straight to factor and
 * ignores field.
 */
package io.prophecy.abinitio.xfr.ast

case class LookupCustomExpression(factor: CustomExpression, field: String) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = factor.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = factor.collectFunctions()
}
