/*
 * Looks up a key expression in a fixed sequence of literals; collecting terms or functions walks
 * only the key, never vectorValues.
 */
package io.prophecy.abinitio.xfr.ast

case class VectorLookupExpression(keyExpression: CustomExpression, vectorValues: Seq[LiteralCustomTerm])
    extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] = keyExpression.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] = keyExpression.collectFunctions()
}
