/*
 * Wraps one sub-expression and hands term and function collection entirely to it, adding nothing
 * of its own.
 */
package io.prophecy.abinitio.xfr.ast

case class ArrayColumnNoneFilterExpression(inputExpr: CustomExpression) extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] = inputExpr.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    inputExpr.collectFunctions()
}
