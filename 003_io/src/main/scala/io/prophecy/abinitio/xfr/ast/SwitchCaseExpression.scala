/*
 * Switch expression node collecting variable terms and function calls from the switched value,
 * each case, then an optional default.
 */
package io.prophecy.abinitio.xfr.ast

case class SwitchCaseExpression(switchCond: CustomExpression,
                                caseExprs: Seq[CaseExpression],
                                defaultExpr: Option[CustomExpression])
    extends CustomExpression {

  override def collectTerms(): List[VariableCustomTerm] =
    // An absent default contributes Nil, so a switch with no cases and no default yields only the
    // switched value's terms.
    switchCond.collectTerms() ++ caseExprs.flatMap(
      _.collectTerms()) ++ (if (defaultExpr.isDefined)
                              defaultExpr.get.collectTerms()
                            else Nil)

  override def collectFunctions(): List[FunctionCustomExpression] =
    switchCond.collectFunctions() ++ caseExprs.flatMap(
      _.collectFunctions()) ++ (if (defaultExpr.isDefined)
                                  defaultExpr.get.collectFunctions()
                                else Nil)
}
