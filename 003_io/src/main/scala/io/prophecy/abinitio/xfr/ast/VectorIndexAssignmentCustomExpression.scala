/*
 * Pairs an array expression with an index expression; collecting terms or functions walks both
 * sub-expressions.
 */
package io.prophecy.abinitio.xfr.ast

case class VectorIndexAssignmentCustomExpression(arrayName: CustomExpression,
                                                 indexExpression: CustomExpression
                                                ) extends CustomExpression {
  /**
   * The array's terms come before the index's, and duplicates are kept.
   */
  override def collectTerms(): List[VariableCustomTerm] = arrayName.collectTerms() ++ indexExpression.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = arrayName.collectFunctions() ++ indexExpression.collectFunctions()
}
