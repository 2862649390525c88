/*
 * Names a record variable with an optional expression; without an expression, term and function
 * collection return empty lists, and the variable name is never reported as a term.
 */
package io.prophecy.abinitio.xfr.ast

case class RecordExpression(theVariable: String, theExpression: Option[CustomExpression] = None) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = theExpression.map(_.collectTerms()).getOrElse(Nil)
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.map(_.collectFunctions()).getOrElse(Nil)
}
