/*
 * AST node for a for loop used as an expression, whose collectors walk init, condition, step, then
 * body statements in that order.
 */
package io.prophecy.abinitio.xfr.ast

/**
 * loopVarInitValue defaults to an integer literal 0 and is visited by neither collector.
 */
case class ForCustomMultiStatementAsExpression(
  initExpr:          CustomExpression,
  termCondition:     CustomExpression,
  loopStep:          CustomExpression,
  body:              Seq[CustomStatement],
  loopVarInitValue:  Option[CustomExpression] = Some(SimpleCustomExpression(Some(IntLiteralCustomTerm(0))))
) extends CustomExpression {
  /**
   * Init, condition, step, then each body statement's terms are appended in order, keeping duplicates.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    initExpr.collectTerms() ++ termCondition.collectTerms() ++ loopStep.collectTerms() ++ body.flatMap(_.collectTerms())

  /**
   * Same order as collectTerms, with duplicates kept.
   */
  override def collectFunctions(): List[FunctionCustomExpression] = {
    initExpr.collectFunctions() ++ termCondition.collectFunctions() ++ loopStep.collectFunctions() ++ body.flatMap(
      _.collectFunctions()
    )
  }
}
