/*
 * Defines the statement nodes of a tree built from parsed transform code: assignments, loops,
 * blocks, switch/if branches, function calls and exits. Each class that extends CustomStatement
 * answers two queries, collectTerms and collectFunctions. Each query recursively asks its child
 * expressions and nested statements and concatenates their lists in a fixed field order, so
 * calling it on a root node gathers every variable term or function call below it. Leaf nodes such
 * as SelectStatement and ExitStatement answer Nil. The FunctionStatement companion resolves a
 * mapped function name once, when the node is built.
 */
package io.prophecy.abinitio.xfr.ast
import io.prophecy.abinitio.dml.AbInitioToSparkFunctionMapping

/**
 * Holds up to three alternative assignment forms as Options, with smplStmt defaulting to None. It
 * extends CustomDefinition rather than CustomStatement, so it takes no part in the
 * collectTerms/collectFunctions traversal.
 */
case class CustomAssignStatement(stmt: Option[VarAssignCustomStatement],
                                 usrStmt: Option[UserDefVarAssignCustomStatement],
                                 smplStmt: Option[SimpleAssignCustomStatement] = None
                            ) extends CustomDefinition

/**
 * Both queries return Nil, so nothing in replacementMap is ever reported as a term or function.
 */
case class SelectStatement(replacementMap: Map[String, List[(String, String)]]) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = Nil
  override def collectFunctions(): List[FunctionCustomExpression] = Nil
}
/**
 * Flattens the children's results in row order. An empty rows sequence yields Nil.
 */
case class MultiStatement(rows: Seq[CustomStatement]) extends CustomStatement {
  def collectTerms(): List[VariableCustomTerm] = rows.flatMap(_.collectTerms()).toList
  def collectFunctions(): List[FunctionCustomExpression] = rows.flatMap(_.collectFunctions()).toList
}
/**
 * Traverses like MultiStatement. blockName is only a label and adds no term.
 */
case class BlockStatement(blockName: String, rows: Seq[CustomStatement]) extends CustomStatement {
  def collectTerms(): List[VariableCustomTerm] = rows.flatMap(_.collectTerms()).toList
  def collectFunctions(): List[FunctionCustomExpression] = rows.flatMap(_.collectFunctions()).toList
}
case class VarAssignCustomStatement(theVariable: SimpleVariableCustomTerm,
                              theFormat: CustomDataFormat,
                              theExpression: Option[CustomExpression]) extends CustomStatement {
  /**
   * The assigned variable is always the head of the term list, even with no initialiser. For
   * example, a declaration of x with theExpression None yields List(x). The variable is never a
   * function, so collectFunctions only looks at the expression.
   */
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.map(_.collectTerms()).getOrElse(Nil)
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.map(_.collectFunctions()).getOrElse(Nil)
}
/**
 * The target here is a ScopedVariableCustomTerm rather than a simple one. It is still prepended
 * ahead of the expression's terms.
 */
case class RecordFieldAssignCustomStatement(theVariable: ScopedVariableCustomTerm,
                                           theExpression: CustomExpression
                                         ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions()
}
/**
 * priority is carried for later use and plays no part in either query.
 */
case class OutAssignCustomStatement(theVariable: SimpleVariableCustomTerm,
                              theExpression: CustomExpression,
                              priority: Int
                             ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions()
}
case class UserDefVarAssignCustomStatement(theVariable: SimpleVariableCustomTerm,
                                                theFormat: SimpleVariableCustomFormat,
                                                theExpression: Option[CustomExpression]
                                               ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.map(_.collectTerms()).getOrElse(Nil)
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.map(_.collectFunctions()).getOrElse(Nil)
}
case class SimpleAssignCustomStatement(theVariable: SimpleVariableCustomTerm,
                                       theExpression: CustomExpression
                                      ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions()
}
case class MultiAssignCustomStatement(theVariable: MultiVariableCustomTerm,
                                       theExpression: CustomExpression
                                      ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions()
}
/**
 * theStatement is typed only as CustomAST, so it is matched on its runtime type. The expression
 * case is tried first, and any other AST kind contributes Nil. Only theStatement is traversed
 * here.
 */
case class SimpleAssignCustomExpressionStatement(theVariable: SimpleVariableCustomTerm,
                                theStatement: CustomAST
                               ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] =
    theStatement match {
      case e: CustomExpression => e.collectTerms()
      case s: CustomStatement  => s.collectTerms()
      case _                   => Nil
    }

  override def collectFunctions(): List[FunctionCustomExpression] =
    theStatement match {
      case e: CustomExpression => e.collectFunctions()
      case s: CustomStatement  => s.collectFunctions()
      case _                   => Nil
    }

}
case class ArrayTypeAssignCustomStatement(arrayVariable: ArrayVariableCustomTerm,
                                    theExpression: CustomExpression
                                   ) extends CustomStatement {
  /**
   * Array names and field names arrive as plain strings, so each is wrapped in a
   * SimpleVariableCustomTerm. For an assignment shaped like a[i].f = e, the result is a, then f,
   * then the terms of i, then the terms of e. Only these two shapes are matched, and any other
   * ArrayVariableCustomTerm raises a MatchError.
   */
  override def collectTerms(): List[VariableCustomTerm] = {
    arrayVariable match {
      case SimpleArrayCustomTerm(arrayName, indexExpression) =>
        List(SimpleVariableCustomTerm(arrayName)) ++ indexExpression.collectTerms() ++ theExpression.collectTerms()
      case ArrayTypeCustomTerm(term: SimpleArrayCustomTerm, field: String) =>
        List(
          SimpleVariableCustomTerm(term.arrayName),
          SimpleVariableCustomTerm(field)
        ) ++ term.indexExpression.collectTerms() ++ theExpression.collectTerms()
    }
  }
  /**
   * Functions come from the array variable's expression member first, then from the right-hand
   * side.
   */
  override def collectFunctions(): List[FunctionCustomExpression] = arrayVariable.expression.collectFunctions() ++ theExpression.collectFunctions()
}
/**
 * Neither priority nor the optional portVariableExpression is traversed, so terms or calls inside
 * a port selector are not reported.
 */
case class PortAssignCustomStatement(theVariable: ScopedVariableCustomTerm,
                               theExpression: CustomExpression,
                               priority: Int,
                               portVariableExpression: Option[CustomExpression] = None
                              ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions()
}
case class ForCustomStatement(initExpr: CustomExpression,
                              termCondition: CustomExpression,
                              loopStep: CustomExpression,
                              theVariable: VariableCustomTerm,
                              rhs: CustomExpression
                             ) extends CustomStatement {
  /**
   * Terms list loopStep before termCondition, while functions list termCondition before loopStep.
   * Callers that depend on order should not assume the two lists line up.
   */
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: initExpr.collectTerms() ++ loopStep.collectTerms() ++ termCondition.collectTerms() ++ rhs.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = initExpr.collectFunctions() ++ termCondition.collectFunctions() ++ loopStep.collectFunctions() ++ rhs.collectFunctions()
}
/**
 * loopVarInitValue defaults to an expression holding the integer literal 0. It is not visited by
 * either query.
 */
case class ForCustomMultiStatement(initExpr: CustomExpression,
                                   termCondition: CustomExpression,
                                   loopStep: CustomExpression,
                                   body: Seq[CustomStatement],
                                   loopVarInitValue: Option[CustomExpression] = Some(SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None))
                             ) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = initExpr.collectTerms() ++ termCondition.collectTerms() ++ loopStep.collectTerms() ++ body.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] = initExpr.collectFunctions() ++ termCondition.collectFunctions() ++ loopStep.collectFunctions() ++ body.flatMap(_.collectFunctions())
}
/**
 * Builds the node from an original function name. The target name is chosen by the shared mapping
 * from both the name and the argument count, and the original name is kept as origName. For
 * example, a call with two arguments passes 2 as the arity.
 */
object FunctionStatement {
  def apply(name: String, arguments: Seq[CustomExpression]): FunctionStatement =
    FunctionStatement(
      AbInitioToSparkFunctionMapping.getSparkFunctionName(name, arguments.length),
      name,
      arguments
    )
}
case class FunctionStatement(name: String, origName: String, arguments: Seq[CustomExpression]) extends CustomStatement {
  /**
   * The check is on the mapped name, not origName, so it depends on what the mapping returned.
   */
  def hasLookupName: Boolean = (name == "lookup" || name == "lookup_next" || name == "lookup_count")
  override def collectTerms(): List[VariableCustomTerm] = arguments.flatMap(_.collectTerms()).toList
  /**
   * The call itself comes first, followed by any calls nested in its arguments. A call f(g(x))
   * therefore yields f, then g, each rebuilt as a FunctionCustomExpression with the same name,
   * origName and arguments.
   */
  override def collectFunctions(): List[FunctionCustomExpression] = FunctionCustomExpression(name, origName, arguments) :: arguments.flatMap(_.collectFunctions()).toList
}
case class ForLoopWithExitStatement(iterVariableName: String,
                                    loopRangeStartExpr: Option[CustomExpression],
                                    loopRangeEndExpr: CustomExpression,
                                    loopStep: CustomExpression,
                                    loopValueStmt: CustomStatement,
                                    miscBodyStmts: Seq[CustomStatement],
                                    exitIfStatement: CustomStatement
                             ) extends CustomStatement {
  /**
   * iterVariableName is a bare String, so the loop variable itself never appears in the term list.
   * A missing start expression contributes Nil. The rest follow in field order, ending with the
   * exit condition statement.
   */
  override def collectTerms(): List[VariableCustomTerm] = loopRangeStartExpr.map(_.collectTerms()).getOrElse(Nil) ++ loopRangeEndExpr.collectTerms() ++ loopStep.collectTerms() ++ loopValueStmt.collectTerms() ++ miscBodyStmts.flatMap(_.collectTerms()) ++ exitIfStatement.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = loopRangeStartExpr.map(_.collectFunctions()).getOrElse(Nil) ++ loopRangeEndExpr.collectFunctions() ++ loopStep.collectFunctions() ++ loopValueStmt.collectFunctions() ++ miscBodyStmts.flatMap(_.collectFunctions()) ++ exitIfStatement.collectFunctions()
}
case class WhileCustomMultiStatement(termCondition: CustomExpression,
                                   body: Seq[CustomStatement]
                             ) extends CustomStatement {
  /**
   * The condition's results come before those of the body statements.
   */
  override def collectTerms(): List[VariableCustomTerm] = termCondition.collectTerms() ++ body.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] = termCondition.collectFunctions() ++ body.flatMap(_.collectFunctions())
}
case class CaseStatement(caseConditions: Seq[CustomExpression], caseStatement: CustomStatement) extends CustomStatement {
  /**
   * All case conditions are gathered before the body that runs when they match.
   */
  override def collectTerms(): List[VariableCustomTerm] = caseConditions.flatMap(_.collectTerms()).toList ++ caseStatement.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = caseConditions.flatMap(_.collectFunctions()).toList ++ caseStatement.collectFunctions()
}
case class SwitchCaseStatement(switchCondition: CustomExpression, caseStatements: Seq[CaseStatement], defaultStatement: Option[CustomStatement]) extends CustomStatement {
  /**
   * The switch condition comes first, then each case in order, then the default, which contributes
   * Nil when absent.
   */
  override def collectTerms(): List[VariableCustomTerm] = switchCondition.collectTerms() ++ caseStatements.flatMap(_.collectTerms()) ++ defaultStatement.map(_.collectTerms()).getOrElse(Nil)
  override def collectFunctions(): List[FunctionCustomExpression] = switchCondition.collectFunctions() ++ caseStatements.flatMap(_.collectFunctions()) ++ defaultStatement.map(_.collectFunctions()).getOrElse(Nil)
}
case class IfElseStatement(condition: CustomExpression, ifBody: Seq[CustomStatement], elBody: Seq[CustomStatement]) extends CustomStatement {
  /**
   * An empty branch simply contributes nothing, so an if with an empty else behaves like
   * IfStatement.
   */
  override def collectTerms(): List[VariableCustomTerm] = condition.collectTerms() ++ ifBody.flatMap(_.collectTerms()) ++ elBody.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] = condition.collectFunctions() ++ ifBody.flatMap(_.collectFunctions()) ++ elBody.flatMap(_.collectFunctions())
}
case class IfStatement(condition: CustomExpression, ifBody: Seq[CustomStatement]) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = condition.collectTerms() ++ ifBody.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] = condition.collectFunctions() ++ ifBody.flatMap(_.collectFunctions())
}
case class ExitStatement(blockName: String) extends CustomStatement {
  /**
   * Leaf node: it holds only a block name, so both queries return Nil.
   */
  override def collectTerms(): List[VariableCustomTerm] = Nil
  override def collectFunctions(): List[FunctionCustomExpression] = Nil
}
/**
 * Wraps a bare expression used as a statement and forwards both queries to it.
 */
case class ExpressionStatement(expression: CustomExpression) extends CustomStatement {
  override def collectTerms(): List[VariableCustomTerm] = expression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = expression.collectFunctions()
}
case class OutAssignCustomStatementBlock(
                                         theVariable: SimpleVariableCustomTerm,
                                         statements: Seq[CustomStatement],
                                         theExpression: CustomExpression
                                        ) extends CustomStatement {
  /**
   * Terms are the variable, then the final expression, then the inner statements. Functions skip
   * the variable and list the expression before the statements.
   */
  override def collectTerms(): List[VariableCustomTerm] = theVariable :: theExpression.collectTerms() ++ statements.flatMap(_.collectTerms())
  override def collectFunctions(): List[FunctionCustomExpression] = theExpression.collectFunctions() ++ statements.flatMap(_.collectFunctions())
}

/**
 * The contract every statement node implements. Both queries return fresh Lists and may contain
 * duplicates when the same term or call appears more than once.
 */
trait CustomStatement extends CustomAST {
  def collectTerms(): List[VariableCustomTerm]
  def collectFunctions(): List[FunctionCustomExpression]
}
