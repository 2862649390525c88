/*
 * Pairs a data format with an inner expression; collecting terms and functions both pass straight
 * to that term, ignoring theType.
 */
package io.prophecy.abinitio.xfr.ast

case class MutableExpression(theType: CustomDataFormat,
                       term: CustomExpression
                      ) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = term.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = term.collectFunctions()
}
