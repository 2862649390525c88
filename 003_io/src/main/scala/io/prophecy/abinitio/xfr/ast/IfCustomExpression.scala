/*
 * A condition with a single branch and no else; collecting terms or functions lists the
 * condition's results before the branch's.
 */
package io.prophecy.abinitio.xfr.ast

case class IfCustomExpression(condition: CustomExpression, theIf: CustomExpression) extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] =
    condition.collectTerms() ++ theIf.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    condition.collectFunctions() ++ theIf.collectFunctions()
}
