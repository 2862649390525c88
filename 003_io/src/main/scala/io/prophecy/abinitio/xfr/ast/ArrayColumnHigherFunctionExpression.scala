/*
 * Holds an expression node with input and output sub-expressions, plus a function name and a loop
 * variable name.
 */
package io.prophecy.abinitio.xfr.ast

case class ArrayColumnHigherFunctionExpression(
  inputExpr:    CustomExpression,
  outputExpr:   CustomExpression,
  functionName: String,
  loopVarName:  String
) extends CustomExpression {

  /**
   * The two name strings add nothing here; the input side's terms come before the output side's.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    inputExpr.collectTerms() ++ outputExpr.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    inputExpr.collectFunctions() ++ outputExpr.collectFunctions()
}
