/*
 * Models a range between a lower and an upper bound expression; collecting terms or functions
 * concatenates results from both bounds, lower bound first.
 */
package io.prophecy.abinitio.xfr.ast

case class RangeExpression(lowerLimitExpr:  CustomExpression, upperLimitExpr: CustomExpression, isEqual: Boolean = false) extends CustomExpression {

  /**
   * Duplicates are kept, so a variable used in both bounds appears twice in the list.
   */
  override def collectTerms(): List[VariableCustomTerm] = lowerLimitExpr.collectTerms() ++ upperLimitExpr.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    lowerLimitExpr.collectFunctions() ++ upperLimitExpr.collectFunctions()
}
