/*
 * Case-branch expression node whose term and function collection walks every condition, then the
 * result expression.
 */
package io.prophecy.abinitio.xfr.ast

case class CaseExpression(conds: Seq[CustomExpression], expr: CustomExpression)
    extends CustomExpression {

  /**
   * Condition terms come first, in sequence order.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    (conds.flatMap(_.collectTerms()).toList ++ expr.collectTerms())

  override def collectFunctions(): List[FunctionCustomExpression] =
    (conds.flatMap(_.collectFunctions()).toList ++ expr.collectFunctions())
}
