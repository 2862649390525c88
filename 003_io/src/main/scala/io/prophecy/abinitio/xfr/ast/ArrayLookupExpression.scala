/*
 * Looks up a key expression in an array expression; collecting terms or functions lists the key's
 * results, then the array's.
 */
package io.prophecy.abinitio.xfr.ast

case class ArrayLookupExpression(keyExpression: CustomExpression, arrayExpr: CustomExpression)
    extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] =
    keyExpression.collectTerms() ++ arrayExpr.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    keyExpression.collectFunctions() ++ arrayExpr.collectFunctions()
}
