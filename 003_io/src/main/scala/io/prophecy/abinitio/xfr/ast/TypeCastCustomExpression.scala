/*
 * Cast node: term and function collection pass straight to the inner expression, ignoring the
 * target format.
 */
package io.prophecy.abinitio.xfr.ast

case class TypeCastCustomExpression(theType: CustomDataFormat, term1: CustomExpression) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = term1.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = term1.collectFunctions()
}
