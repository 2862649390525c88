/*
 * Groups several expressions into one node; its terms and functions are each child's results
 * joined in sequence order, duplicates kept.
 */
package io.prophecy.abinitio.xfr.ast

case class MultiVarCustomExpression(expressions: Seq[CustomExpression]) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = expressions.flatMap(_.collectTerms()).toList

  override def collectFunctions(): List[FunctionCustomExpression] = expressions.flatMap(_.collectFunctions()).toList
}
