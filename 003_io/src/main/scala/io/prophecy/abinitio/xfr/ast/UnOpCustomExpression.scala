/*
 * Unary operator node whose term and function collection come wholly from its one operand; the
 * operator adds nothing.
 */
package io.prophecy.abinitio.xfr.ast

case class UnOpCustomExpression(op: String, term1: CustomExpression) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = term1.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = term1.collectFunctions()
}
