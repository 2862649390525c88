/*
 * An assignment node whose collected terms and functions come only from the assigned node, so the
 * target variable itself is never reported.
 */
package io.prophecy.abinitio.xfr.ast

case class RecordAssignCustomExpressionStatement(theVariable: ScopedVariableCustomTerm, theStatement: CustomAST)
    extends CustomStatement {

  override def collectTerms(): List[VariableCustomTerm] =
    // Any CustomAST that is neither an expression nor a statement, such as
    // SimpleVariableCustomFormat, contributes an empty list.
    theStatement match {
      case statement: CustomExpression => statement.collectTerms()
      case statement: CustomStatement  => statement.collectTerms()
      case _                           => Nil
    }

  override def collectFunctions(): List[FunctionCustomExpression] =
    theStatement match {
      case statement: CustomExpression => statement.collectFunctions()
      case statement: CustomStatement  => statement.collectFunctions()
      case _                           => Nil
    }
}
