/*
 * Pairs a keyword with an argument expression; the collected terms are the expression's terms
 * followed by the keyword as a simple variable term.
 */
package io.prophecy.abinitio.xfr.ast

case class KeywordBasedArgumentExpression(keyword: String, expression: CustomExpression) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = expression.collectTerms() :+ SimpleVariableCustomTerm(keyword)
  override def collectFunctions(): List[FunctionCustomExpression] = expression.collectFunctions()
}
