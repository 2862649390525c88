/*
 * Holds a loop-style expression node built from an initializer, a termination condition and a
 * right-hand side.
 */
package io.prophecy.abinitio.xfr.ast

case class ForCustomExpression(
  initExpr:      CustomExpression,
  termCondition: CustomExpression,
  rhs:           CustomExpression
) extends CustomExpression {

  /**
   * Results are joined in field order (initializer, then condition, then rhs), and duplicates are
   * kept.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    initExpr.collectTerms() ++ termCondition.collectTerms() ++ rhs.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    initExpr.collectFunctions() ++ termCondition.collectFunctions() ++ rhs.collectFunctions()
}
