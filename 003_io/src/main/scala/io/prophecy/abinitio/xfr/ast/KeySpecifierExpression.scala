/*
 * Pairs a key expression with a modifier string; term and function collection look only at the
 * key.
 */
package io.prophecy.abinitio.xfr.ast

case class KeySpecifierExpression(key: CustomExpression, modifier: String) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = key.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = key.collectFunctions()
}
