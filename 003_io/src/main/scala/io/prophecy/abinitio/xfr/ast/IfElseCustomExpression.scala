/*
 * Conditional expression node that gathers variable terms and function calls from its condition
 * and both branches.
 */
package io.prophecy.abinitio.xfr.ast

case class IfElseCustomExpression(condition: CustomExpression,
                                  theIf: CustomExpression,
                                  theElse: CustomExpression)
    extends CustomExpression {

  /**
   * Order is condition, then if branch, then else branch; repeated terms are kept.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    (condition.collectTerms() ++ theIf.collectTerms() ++ theElse
      .collectTerms())

  override def collectFunctions(): List[FunctionCustomExpression] =
    (condition.collectFunctions() ++ theIf.collectFunctions() ++ theElse
      .collectFunctions())
}
