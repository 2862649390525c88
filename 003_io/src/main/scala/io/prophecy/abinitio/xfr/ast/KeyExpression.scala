/*
 * Groups key sub-expressions into one node that reports their variable terms and function calls
 * concatenated in key order.
 */
package io.prophecy.abinitio.xfr.ast

case class KeyExpression(keys: Seq[CustomExpression]) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = keys.flatMap(_.collectTerms()).toList
  override def collectFunctions(): List[FunctionCustomExpression] = keys.flatMap(_.collectFunctions()).toList
}
