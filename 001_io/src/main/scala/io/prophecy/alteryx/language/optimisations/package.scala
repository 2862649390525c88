/*
 * Rewrites parsed Alteryx expression trees by running a fixed list of rewrite passes over them,
 * and provides the helpers those passes use to build date/time, format and cast expressions. Both
 * apply methods thread a tree through every entry of expressionOptimisations in order. Each entry
 * is an Optimize that replaceAll drives across every node: visitPre runs before a node's children
 * are rewritten, visitPost runs after, and a TraverseScope records how deeply the node is nested.
 * DateTimeUtils turns Alteryx unit words and format strings into Spark function calls and
 * patterns, and turns Spark patterns into Snowflake ones. The T*Schema markers and the two format
 * getters choose the cast format attached to generated TypeCastCustomExpression nodes.
 */
package io.prophecy.alteryx.language

import io.prophecy.abinitio.xfr.ast._
import io.prophecy.transpiler.ast.alteryx.source.language.AlteryxParser._
import io.prophecy.transpiler.ast.alteryx.source.language.AlteryxParser

/**
 * Code anywhere in package io.prophecy.alteryx.language.optimisations can use the members defined
 * here without an import.
 */
package object optimisations {

  // Optimizations are applied in order, starting with the first element of the list

  val expressionOptimisations = List(
    // Special Optimizations and fixes of functions
    HandleSimpleVariableCustomTerm,
    HandleMiscFunctionReplacements,
    ConversionFunctions,
    AlteryxArrayContains,
    DateTimeFunctions,
    MathFunctions,
    BitWiseFunctions,
    TestFunctions,
    MinMaxFunctions,
    SpecialFunctions,
    StringFunctions,
    // Structural basic fixes
    ReplacePlusWithStringConcat,
    RemoveUnnecessaryDoubleLiterals,
    TypeCastBinOpCustomExpression,
    TypeCastUnOpNotExpression,
    FlattenConcat,
    EngineIterationNumberToConfig,
    RemoveFunctionOnObjectExpression
  )

  /**
   * The input is trimmed before parsing. When the parser yields an empty result, the method raises
   * no error and returns the original untrimmed text wrapped as a string literal, with no name.
   * Otherwise the parsed tree goes through every pass, and the root of the result is cast back to
   * CustomExpression.
   */
  def apply(expressionString: String): CustomExpression = {
    val parsedResult = AlteryxParser.parseFullString(expressionString.trim(), expression)
    if (parsedResult.isEmpty) {
      // The fallback keeps the caller's text exactly as given, including any surrounding spaces,
      // so the unparsed expression is still carried through as a literal value.
      SimpleCustomExpression(Some(StringLiteralCustomTerm(expressionString)), None)
    } else {
      // The cast assumes the passes leave an expression at the root. If the last pass returns some
      // other CustomAST, this throws ClassCastException.
      apply(parsedResult.get).asInstanceOf[CustomExpression]
    }
  }

  /**
   * foldLeft starts from the input tree and hands each pass's output to the next pass in list
   * order. With an empty list, the input would come back unchanged. Each replaceAll call relies on
   * its default scope, so every pass starts at the global scope.
   */
  def apply(ast: CustomAST): CustomAST =
    expressionOptimisations.foldLeft(ast)((currAST, optimizer) => replaceAll(optimizer, currAST))

  /**
   * This is the contract of one rewrite pass. visitPre gets a node before its children are walked
   * and may return a replacement; the walker then rewrites the children of whatever visitPre
   * returned. visitPost gets the rebuilt node, and its result is final for that position. Each
   * result must still fit the cast that replaceAll applies for that node kind, which is usually
   * the same class; otherwise a ClassCastException is thrown.
   */
  abstract class Optimize {

    def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST
    /**
     * oldId is the id of the node that visitPre returned, which may differ from the original
     * node's id when visitPre built a new node. The final result still takes the original id
     * through inheritId.
     */
    def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST

    /**
     * replaceAll reads these two flags once, at the start of a walk. Changing them partway through
     * a walk has no effect until the next call.
     */
    def doPre: Boolean
    def doPost: Boolean
  }

  /**
   * The walk is depth-first. A parent is pre-visited, then its children are rewritten in the order
   * the case lists them, then the parent is post-visited. Each case is guarded by null checks on
   * its fields; a node that fails its guard falls through to later cases and, if nothing else
   * matches, reaches the final case and throws.
   */
  def replaceAll(optimize: Optimize, ast1: CustomAST, scope1: TraverseScope = TraverseScope.globalScope()): CustomAST = {
    // The flags are stored negated so that each case can return its node untouched without calling
    // the visitor when a phase is off.
    val npre  = !optimize.doPre
    val npost = !optimize.doPost

    // The default scope here is never used in practice, because every recursive call below passes
    // a scope explicitly. Only the nodes for function definitions, type definitions and some
    // statement parts open a nested scope; everything else is rewritten in its parent's scope.
    def replace(ast: CustomAST, scope: TraverseScope = TraverseScope.globalScope()): CustomAST = {
      val rewritten = ast match {
        // Every case follows the same pattern: a is the pre-visited node, b is a copy of a with
        // rewritten children, and inheritLabel(a) carries a's label onto that copy. Here each
        // definition is rewritten and cast back to CustomDefinition, so a pass must not turn a
        // definition into another kind of node.
        case ast: CustomTransform if ast.defs != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomTransform]
          val b =
            a.copy(defs = a.defs.map(x => replace(x, scope).asInstanceOf[CustomDefinition])).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomTransform]

        // After rewriting, a pass may have changed a child's statement kind, so each of the three
        // slots is refilled with whichever rewritten child has that slot's class, checking
        // varStmt, then usrStmt, then smplStmt. For example, a stmt child that becomes a
        // SimpleAssignCustomStatement moves to smplStmt, and stmt becomes None. If two children
        // end up with the same class, the first one in that order fills the slot.
        case ast: CustomAssignStatement if ast.stmt != null && ast.usrStmt != null && ast.smplStmt != null =>
          val a        = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomAssignStatement]
          val varStmt  = a.stmt.map(replace(_, scope))
          val usrStmt  = a.usrStmt.map(replace(_, scope))
          val smplStmt = a.smplStmt.map(replace(_, scope))
          val b = a
            .copy(
              stmt =
                if (varStmt.isDefined && varStmt.get.isInstanceOf[VarAssignCustomStatement])
                  varStmt.map(_.asInstanceOf[VarAssignCustomStatement])
                else if (usrStmt.isDefined && usrStmt.get.isInstanceOf[VarAssignCustomStatement])
                  usrStmt.map(_.asInstanceOf[VarAssignCustomStatement])
                else if (smplStmt.isDefined && smplStmt.get.isInstanceOf[VarAssignCustomStatement])
                  smplStmt.map(_.asInstanceOf[VarAssignCustomStatement])
                else None,
              usrStmt =
                if (varStmt.isDefined && varStmt.get.isInstanceOf[UserDefVarAssignCustomStatement])
                  varStmt.map(_.asInstanceOf[UserDefVarAssignCustomStatement])
                else if (usrStmt.isDefined && usrStmt.get.isInstanceOf[UserDefVarAssignCustomStatement])
                  usrStmt.map(_.asInstanceOf[UserDefVarAssignCustomStatement])
                else if (smplStmt.isDefined && smplStmt.get.isInstanceOf[UserDefVarAssignCustomStatement])
                  smplStmt.map(_.asInstanceOf[UserDefVarAssignCustomStatement])
                else None,
              smplStmt =
                if (varStmt.isDefined && varStmt.get.isInstanceOf[SimpleAssignCustomStatement])
                  varStmt.map(_.asInstanceOf[SimpleAssignCustomStatement])
                else if (usrStmt.isDefined && usrStmt.get.isInstanceOf[SimpleAssignCustomStatement])
                  usrStmt.map(_.asInstanceOf[SimpleAssignCustomStatement])
                else if (smplStmt.isDefined && smplStmt.get.isInstanceOf[SimpleAssignCustomStatement])
                  smplStmt.map(_.asInstanceOf[SimpleAssignCustomStatement])
                else None
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomAssignStatement]

        // The arguments are rewritten in the caller's scope, while the body goes into a nested
        // FunctionScope. For a function f under the global scope, that scope is named "global_f".
        // visitPost still receives the outer scope.
        case ast: CustomFunctionDefinition
            if ast.outPort != null && ast.functionName != null && ast.args != null && ast.body != null =>
          val a  = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomFunctionDefinition]
          val args = a.args.map(replace(_, scope).asInstanceOf[CustomExpression])
          val body =
            replace(a.body, scope.makeNestedScope(a.functionName, ScopeType.FunctionScope)).asInstanceOf[CustomBody]
          val b = a.copy(args = args, body = body).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomFunctionDefinition]

        // The nested scope is built from the name after pre-visiting, so a pass that renames the
        // function changes the scope seen by its body. The arguments stay in the outer scope.
        case ast: FunctionDefinitionStatement if ast.name != null && ast.args != null && ast.body != null =>
          val a           = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[FunctionDefinitionStatement]
          val nestedScope = scope.makeNestedScope(a.name, ScopeType.FunctionScope)
          val args = a.args.map(replace(_, scope).asInstanceOf[CustomExpression])
          val body = a.body.map(replace(_, nestedScope).asInstanceOf[CustomStatement])
          val b           = a.copy(args = args, body = body).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[FunctionDefinitionStatement]

        // The rows are rewritten one by one in the same scope, keeping their order, and each
        // result must remain a CustomStatement.
        case ast: CustomBody if ast.rows != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomBody]
          val b =
            a.copy(rows = a.rows.map(x => replace(x, scope).asInstanceOf[CustomStatement])).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomBody]

        // This case is the same as CustomBody: no new scope is opened, and every row must stay a
        // statement.
        case ast: MultiStatement if ast.rows != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[MultiStatement]
          val b =
            a.copy(rows = a.rows.map(x => replace(x, scope).asInstanceOf[CustomStatement])).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[MultiStatement]

        // The post-visited result is cast only to CustomExpression. This lets a pass replace the
        // whole block with any expression, for example a single remaining row's value.
        case ast: MultiStatementExpressionBlock if ast.rows != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[MultiStatementExpressionBlock]
          val b = a
            .copy(rows = a.rows.map(replace(_, scope).asInstanceOf[CustomStatement]))
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The rows share the enclosing scope. A block therefore does not count as a separate scope
        // for passes that key on scope names.
        case ast: BlockStatement if ast.rows != null =>
          val a  = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[BlockStatement]
          val rows = a.rows.map(replace(_, scope).asInstanceOf[CustomStatement])
          val b  = a.copy(rows = rows).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // This node has no children to walk. copy() makes a fresh instance so that inheritLabel
        // applies to a new node rather than to the visited one.
        case ast: ExitStatement =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ExitStatement]
          val b = a.copy().inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // theExpression is mapped, so when it is absent the node is rebuilt with nothing to
        // rewrite.
        case ast: UserDefVarAssignCustomStatement =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[UserDefVarAssignCustomStatement]
          val theExpression = a.theExpression.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // Each schema row of the type is rewritten in a TypeScope named after the type. For TypeA
        // declared at the top level, that scope is "global_TypeA". Each row must remain a
        // CustomSchemaRow.
        case ast: CustomTypeDefinition if ast.typeName != null && ast.body != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomTypeDefinition]
          val body =
            a.body.map(
              replace(_, scope.makeNestedScope(a.typeName, ScopeType.TypeScope)).asInstanceOf[CustomSchemaRow]
            )
          val b = a.copy(body = body).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomTypeDefinition]

        // Include and package definitions have no sub-expressions, so the two visits are the only
        // way a pass can change them.
        case ast: CustomIncludeDefinition =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomIncludeDefinition]
          val b = a.copy().inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomIncludeDefinition]

        case ast: CustomPackageDefinition =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomPackageDefinition]
          val b = a.copy().inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomPackageDefinition]

        // Only theExpression is walked. theType and theVariable are kept as they are, and they are
        // checked for null only so that incomplete rows fall through.
        case ast: CustomSchemaRow if ast.theType != null && ast.theVariable != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomSchemaRow]
          val theExpression = a.theExpression.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomSchemaRow]

        // theFormat and theVariable are required by the guard but are not rewritten. Only the
        // optional expression is walked.
        case ast: VarAssignCustomStatement
            if ast.theVariable != null && ast.theFormat != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[VarAssignCustomStatement]
          val theExpression = a.theExpression.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The assigned expression is rewritten in the current scope. The target variable is left
        // untouched.
        case ast: PortAssignCustomStatement if ast.theVariable != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[PortAssignCustomStatement]
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The statements are rewritten first and the trailing expression second, so a pass that
        // keeps state sees them in source order.
        case ast: OutAssignCustomStatementBlock =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[OutAssignCustomStatementBlock]
          val statements = a.statements.map(replace(_, scope).asInstanceOf[CustomStatement])
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(statements = statements, theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The expression gets its own StatementScope, "theExpression" appended to the current
        // scope name, for example "global_theExpression". This lets a pass tell a record-field
        // right-hand side apart from other expressions.
        case ast: RecordFieldAssignCustomStatement if ast.theVariable != null && ast.theExpression != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[RecordFieldAssignCustomStatement]
          val theExpression = replace(
            a.theExpression,
            scope.makeNestedScope("theExpression", ScopeType.StatementScope)
          ).asInstanceOf[CustomExpression]
          val b = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The condition stays in the outer scope, while each body statement is rewritten under an
        // "ifBody" StatementScope. This case has no null guard, so a null condition reaches the
        // final case inside replace and throws there.
        case ast: IfStatement =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[IfStatement]
          val b = a
            .copy(
              condition = replace(a.condition, scope).asInstanceOf[CustomExpression],
              ifBody = a.ifBody.map(
                replace(_, scope.makeNestedScope("ifBody", ScopeType.StatementScope)).asInstanceOf[CustomStatement]
              )
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The two branches get different nested scopes, "ifBody" and "elBody", so a pass can tell
        // which branch a node belongs to by its scope name.
        case ast: IfElseStatement
            if ast.condition != null && ast.ifBody != null && ast.elBody != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[IfElseStatement]
          val b = a
            .copy(
              condition = replace(a.condition, scope).asInstanceOf[CustomExpression],
              ifBody = a.ifBody.map(
                replace(_, scope.makeNestedScope("ifBody", ScopeType.StatementScope)).asInstanceOf[CustomStatement]
              ),
              elBody = a.elBody.map(
                replace(_, scope.makeNestedScope("elBody", ScopeType.StatementScope)).asInstanceOf[CustomStatement]
              )
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The conditions are rewritten under a "caseConditions" scope, while the statement they
        // guard stays in the outer scope.
        case ast: CaseStatement if ast.caseConditions != null && ast.caseStatement != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CaseStatement]
          val b = a
            .copy(
              caseConditions = a.caseConditions.map(
                replace(_, scope.makeNestedScope("caseConditions", ScopeType.StatementScope))
                  .asInstanceOf[CustomExpression]
              ),
              caseStatement = replace(a.caseStatement, scope).asInstanceOf[CustomStatement]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The switch condition stays in the outer scope. Each case must remain a CaseStatement
        // after rewriting, and the default statements get their own "defaultStatement" scope.
        case ast: SwitchCaseStatement
            if ast.switchCondition != null && ast.caseStatements != null && ast.defaultStatement != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SwitchCaseStatement]
          val b = a
            .copy(
              switchCondition = replace(a.switchCondition, scope).asInstanceOf[CustomExpression],
              caseStatements = a.caseStatements.map(
                replace(_, scope.makeNestedScope("caseStatements", ScopeType.StatementScope))
                  .asInstanceOf[CaseStatement]
              ),
              defaultStatement = a.defaultStatement.map(
                replace(_, scope.makeNestedScope("defaultStatement", ScopeType.StatementScope))
                  .asInstanceOf[CustomStatement]
              )
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // Only the right-hand side is walked. The assigned variable is never passed to the visitor
        // as a separate node.
        case ast: SimpleAssignCustomStatement if ast.theVariable != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SimpleAssignCustomStatement]
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // This case has the same shape as SimpleAssignCustomStatement: only theExpression is
        // rewritten, in the current scope.
        case ast: MultiAssignCustomStatement if ast.theVariable != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[MultiAssignCustomStatement]
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The array target is walked as well, but it must still be an ArrayVariableCustomTerm
        // afterwards, or the cast throws.
        case ast: ArrayTypeAssignCustomStatement =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayTypeAssignCustomStatement]
          val b = a
            .copy(
              arrayVariable = replace(a.arrayVariable, scope).asInstanceOf[ArrayVariableCustomTerm],
              theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // visitPost's result is not cast here, so a pass may replace this wrapper with any
        // CustomAST.
        case ast: SimpleAssignCustomExpressionStatement =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SimpleAssignCustomExpressionStatement]
          val theStatement = replace(a.theStatement, scope).asInstanceOf[CustomStatement]
          val b   = a.copy(theStatement = theStatement).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope)

        // This case is the record counterpart of the case above: the inner statement is rewritten,
        // and the post-visit result is taken without a cast.
        case ast: RecordAssignCustomExpressionStatement =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[RecordAssignCustomExpressionStatement]
          val theStatement = replace(a.theStatement, scope).asInstanceOf[CustomStatement]
          val b   = a.copy(theStatement = theStatement).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope)

        // The wrapped expression is rewritten, and the wrapper is rebuilt around it.
        case ast: ExpressionStatement if ast.expression != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ExpressionStatement]
          val b = a.copy(expression = replace(a.expression, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // loopStep is not in the guard but is still rewritten. The body statements are rewritten
        // in the loop's own scope, and no nested scope is opened.
        case ast: ForCustomMultiStatement
            if ast.initExpr != null && ast.termCondition != null && ast.body != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForCustomMultiStatement]
          val b = a
            .copy(
              initExpr = replace(a.initExpr, scope).asInstanceOf[CustomExpression],
              termCondition = replace(a.termCondition, scope).asInstanceOf[CustomExpression],
              loopStep = replace(a.loopStep, scope).asInstanceOf[CustomExpression],
              body = a.body.map(replace(_, scope).asInstanceOf[CustomStatement])
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // This case works like ForCustomMultiStatement, except that the optional initial value of
        // the loop variable is also walked and the result is cast to an expression.
        case ast: ForCustomMultiStatementAsExpression
            if ast.initExpr != null && ast.termCondition != null && ast.body != null =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForCustomMultiStatementAsExpression]
          val b = a
            .copy(
              initExpr = replace(a.initExpr, scope).asInstanceOf[CustomExpression],
              termCondition = replace(a.termCondition, scope).asInstanceOf[CustomExpression],
              loopStep = replace(a.loopStep, scope).asInstanceOf[CustomExpression],
              body = a.body.map(replace(_, scope).asInstanceOf[CustomStatement]),
              loopVarInitValue = a.loopVarInitValue.map(replace(_, scope).asInstanceOf[CustomExpression])
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // iterVariableName is required but never rewritten. The rest are walked in a fixed order:
        // range start, range end, step, value statement, the other body statements, then the exit
        // test.
        case ast: ForLoopWithExitStatement
            if ast.iterVariableName != null && ast.loopRangeStartExpr != null && ast.loopRangeEndExpr != null && ast.loopStep != null && ast.loopValueStmt != null && ast.miscBodyStmts != null && ast.exitIfStatement != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForLoopWithExitStatement]
          val loopRangeStartExpr = a.loopRangeStartExpr.map(replace(_, scope).asInstanceOf[CustomExpression])
          val loopRangeEndExpr = replace(a.loopRangeEndExpr, scope).asInstanceOf[CustomExpression]
          val loopStep = replace(a.loopStep, scope).asInstanceOf[CustomExpression]
          val loopValueStmt = replace(a.loopValueStmt, scope).asInstanceOf[CustomStatement]
          val miscBodyStmts = a.miscBodyStmts.map(replace(_, scope).asInstanceOf[CustomStatement])
          val exitIfStatement = replace(a.exitIfStatement, scope).asInstanceOf[CustomStatement]
          val b = a
            .copy(
              loopRangeStartExpr = loopRangeStartExpr,
              loopRangeEndExpr = loopRangeEndExpr,
              loopStep = loopStep,
              loopValueStmt = loopValueStmt,
              miscBodyStmts = miscBodyStmts,
              exitIfStatement = exitIfStatement
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // lastExpr is rewritten before stmts, even though the copy lists it last. A pass that
        // records what it has seen meets lastExpr first.
        case ast: ForCustomExpressionWithStatement
            if ast.initExpr != null && ast.termCondition != null && ast.stmts != null && ast.lastExpr != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForCustomExpressionWithStatement]
          val initExpr = replace(a.initExpr, scope).asInstanceOf[CustomExpression]
          val termCondition = replace(a.termCondition, scope).asInstanceOf[CustomExpression]
          val lastExpr = replace(a.lastExpr, scope).asInstanceOf[CustomExpression]
          val stmts = a.stmts.map(replace(_, scope).asInstanceOf[CustomStatement])
          val b   = a.copy(initExpr = initExpr, termCondition = termCondition, stmts = stmts, lastExpr = lastExpr).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The condition and body share the enclosing scope.
        case ast: WhileCustomMultiStatement if ast.termCondition != null && ast.body != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[WhileCustomMultiStatement]
          val b = a
            .copy(
              termCondition = replace(a.termCondition, scope).asInstanceOf[CustomExpression],
              body = a.body.map(replace(_, scope).asInstanceOf[CustomStatement])
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // Only the array part is walked, and it must stay a SimpleArrayCustomTerm. field is kept
        // as it is.
        case ast: ArrayTypeCustomTerm if ast.arrayTerm.isInstanceOf[SimpleArrayCustomTerm] && ast.field != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayTypeCustomTerm]
          val b = a
            .copy(arrayTerm = replace(a.arrayTerm, scope).asInstanceOf[SimpleArrayCustomTerm])
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VariableCustomTerm]

        // arrayName is required but not rewritten. Only the index expression goes through the
        // walk.
        case ast: SimpleArrayCustomTerm if ast.arrayName != null && ast.indexExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SimpleArrayCustomTerm]
          val indexExpression = replace(a.indexExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(indexExpression = indexExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VariableCustomTerm]

        // This is the nested-array form of the case above, with the same rule: only the index is
        // rewritten.
        case ast: NestedArrayCustomTerm if ast.arrayName != null && ast.indexExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[NestedArrayCustomTerm]
          val indexExpression = replace(a.indexExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(indexExpression = indexExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VariableCustomTerm]

        // This case has no guard, so a null theExpression goes into replace and throws in the
        // final case.
        case ast: OutAssignCustomStatement =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[OutAssignCustomStatement]
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // Each argument is rewritten in order. The called name is carried over by copy.
        case ast: FunctionStatement =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[FunctionStatement]
          val arguments = a.arguments.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(arguments = arguments).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // The statements are rewritten before the result expression, as in
        // OutAssignCustomStatementBlock, but this node is cast back to an expression.
        case ast: OutAssignCustomExpressionBlock
            if ast.theVariable != null && ast.statements != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[OutAssignCustomExpressionBlock]
          val statements = a.statements.map(replace(_, scope).asInstanceOf[CustomStatement])
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(statements = statements, theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The condition is rewritten first, then the branch value. This case has no guard.
        case ast: IfCustomExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[IfCustomExpression]
          val b = a
            .copy(
              condition = replace(a.condition, scope).asInstanceOf[CustomExpression],
              theIf = replace(a.theIf, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The three parts are rewritten in order: condition, then branch, then else branch, all in
        // the current scope.
        case ast: IfElseCustomExpression
            if ast.condition != null && ast.theIf != null && ast.theElse != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[IfElseCustomExpression]
          val b = a
            .copy(
              condition = replace(a.condition, scope).asInstanceOf[CustomExpression],
              theIf = replace(a.theIf, scope).asInstanceOf[CustomExpression],
              theElse = replace(a.theElse, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Each condition and the result expression are rewritten in the current scope. Unlike
        // CaseStatement, no nested scope is opened here.
        case ast: CaseExpression if ast.conds != null && ast.expr != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CaseExpression]
          val b = a
            .copy(
              conds = a.conds.map(replace(_, scope).asInstanceOf[CustomExpression]),
              expr = replace(a.expr, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Each case must still be a CaseExpression after rewriting, because SwitchCaseExpression
        // stores them typed that way.
        case ast: SwitchCaseExpression
            if ast.switchCond != null && ast.caseExprs != null && ast.defaultExpr != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SwitchCaseExpression]
          val b = a
            .copy(
              switchCond = replace(a.switchCond, scope).asInstanceOf[CustomExpression],
              caseExprs = a.caseExprs.map(replace(_, scope).asInstanceOf[CaseExpression]),
              defaultExpr = a.defaultExpr.map(replace(_, scope).asInstanceOf[CustomExpression])
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Only the looked-up object is walked. field is a required part that passes cannot reach
        // through this node.
        case ast: LookupCustomExpression if ast.factor != null && ast.field != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[LookupCustomExpression]
          val b = a.copy(factor = replace(a.factor, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // This is the same rule as LookupCustomExpression: the factor is rewritten and the field
        // is kept.
        case ast: UDFArgRowLookupCustomExpression if ast.factor != null && ast.field != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[UDFArgRowLookupCustomExpression]
          val b = a.copy(factor = replace(a.factor, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Only input is rewritten. This case has no guard.
        case ast: UDFArgRowIndexLookupCustomExpression =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[UDFArgRowIndexLookupCustomExpression]
          val b = a.copy(input = replace(a.input, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Each row of the record is rewritten as an expression, keeping row order.
        case ast: RecordCustomExpression if ast.rows != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[RecordCustomExpression]
          val b = a
            .copy(rows = a.rows.map(replace(_, scope).asInstanceOf[CustomExpression]))
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // theExpression is mapped, so an absent value stays absent. theVariable is required but
        // not rewritten.
        case ast: RecordExpression if ast.theVariable != null && ast.theExpression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[RecordExpression]
          val theExpression = a.theExpression.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // initExpr, termCondition and rhs each get a nested StatementScope named after that field.
        // theVariable is required by the guard but not rewritten.
        case ast: ForCustomStatement
            if ast.initExpr != null && ast.termCondition != null && ast.theVariable != null && ast.rhs != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForCustomStatement]
          val initExpr =
            replace(a.initExpr, scope.makeNestedScope("initExpr", ScopeType.StatementScope))
              .asInstanceOf[CustomExpression]
          val termCondition = replace(
            a.termCondition,
            scope.makeNestedScope("termCondition", ScopeType.StatementScope)
          ).asInstanceOf[CustomExpression]
          val loopStep = replace(
            a.loopStep,
            scope.makeNestedScope("termCondition", ScopeType.StatementScope)
          ).asInstanceOf[CustomExpression]
          val rhs = replace(a.rhs, scope.makeNestedScope("rhs", ScopeType.StatementScope))
            .asInstanceOf[CustomExpression]
          val b = a.copy(initExpr = initExpr, termCondition = termCondition, loopStep = loopStep, rhs = rhs).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomStatement]

        // Only initExpr, termCondition and rhs are rewritten in this expression form, all in the
        // current scope.
        case ast: ForCustomExpression if ast.initExpr != null && ast.termCondition != null && ast.rhs != null =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ForCustomExpression]
          val b = a
            .copy(
              initExpr = replace(a.initExpr, scope).asInstanceOf[CustomExpression],
              termCondition = replace(a.termCondition, scope).asInstanceOf[CustomExpression],
              rhs = replace(a.rhs, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The arguments are walked left to right. The function name is left for the pre- and
        // post-visits to change.
        case ast: FunctionCustomExpression if ast.name != null && ast.arguments != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[FunctionCustomExpression]
          val arguments = a.arguments.map(replace(_, scope).asInstanceOf[CustomExpression])
          val b   = a.copy(arguments = arguments).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The receiver is rewritten first, then the call. The call must remain a
        // FunctionCustomExpression after rewriting.
        case ast: FunctionOnObjectExpression if ast.factor != null && ast.call != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[FunctionOnObjectExpression]
          val b = a
            .copy(
              factor = replace(a.factor, scope).asInstanceOf[CustomExpression],
              call = replace(a.call, scope).asInstanceOf[FunctionCustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The input expression is rewritten before the per-element output expression.
        case ast: ArrayColumnHigherFunctionExpression if ast.inputExpr != null && ast.outputExpr != null =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayColumnHigherFunctionExpression]
          val b = a
            .copy(
              inputExpr = replace(a.inputExpr, scope).asInstanceOf[CustomExpression],
              outputExpr = replace(a.outputExpr, scope).asInstanceOf[CustomExpression]
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Only inputExpr is walked. This case has no null guard.
        case ast: ArrayColumnNoneFilterExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayColumnNoneFilterExpression]
          val b =
            a.copy(
              inputExpr = replace(a.inputExpr, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The three parts are rewritten in order: input, merge function, then initial value.
        case ast: ArrayColumnAggregateFunctionExpression =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayColumnAggregateFunctionExpression]
          val b =
            a.copy(
              inputExpr = replace(a.inputExpr, scope).asInstanceOf[CustomExpression],
              mergeExpr = replace(a.mergeExpr, scope).asInstanceOf[CustomExpression],
              initialExpression = replace(a.initialExpression, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Each key is rewritten, keeping list order.
        case ast: KeyExpression if ast.keys != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[KeyExpression]
          val b = a
            .copy(keys = a.keys.map(replace(_, scope).asInstanceOf[CustomExpression]))
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Only the argument's value is walked. The keyword is carried over by copy.
        case ast: KeywordBasedArgumentExpression =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[KeywordBasedArgumentExpression]
          val expression = replace(a.expression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(expression = expression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The single key expression is rewritten.
        case ast: KeySpecifierExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[KeySpecifierExpression]
          val b = a.copy(key = replace(a.key, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The reinterpreted expression is walked. The target type is left unchanged.
        case ast: ReinterpretAsCustomExpression =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ReinterpretAsCustomExpression]
          val expr = replace(a.expr, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(expr = expr).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // With pre-visiting on, only term2 is handed to visitPre, and its result takes the place
        // of the whole node, so the operator is dropped and the result's children are not walked.
        // With pre-visiting off, the node passes through unchanged apart from post-visiting.
        case ast: BinOpCustomExpression if ast.term1 == null =>
          val a = if (npre) ast else optimize.visitPre(ast.term2, scope).asInstanceOf[CustomExpression]
          val b = a
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // visitPre may turn a binary operation into either a FunctionOnObjectExpression or another
        // BinOpCustomExpression. The inner match rebuilds whichever it got. Any other result type
        // throws at the cast in the default branch.
        case ast: BinOpCustomExpression if ast.op != null && ast.term1 != null && ast.term2 != null =>
          val _a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[CustomExpression]
          _a match {
            // This branch is the same as the FunctionOnObjectExpression case above: the receiver
            // and the call are rewritten.
            case a: FunctionOnObjectExpression =>
              val b = a
                .copy(
                  factor = replace(a.factor, scope).asInstanceOf[CustomExpression],
                  call = replace(a.call, scope).asInstanceOf[FunctionCustomExpression]
                )
                .inheritLabel(a)
              if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]
            case _ =>
              // Both operands are rewritten left then right. The operator string is kept from the
              // pre-visited node.
              val a   = _a.asInstanceOf[BinOpCustomExpression]
              val term1 = replace(a.term1, scope).asInstanceOf[CustomExpression]
              val term2 = replace(a.term2, scope).asInstanceOf[CustomExpression]
              val b   = a.copy(term1 = term1, term2 = term2).inheritLabel(a)
              if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]
          }

        // Only the operand is walked. The operator is kept.
        case ast: UnOpCustomExpression if ast.op != null && ast.term1 != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[UnOpCustomExpression]
          val term1 = replace(a.term1, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(term1 = term1).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The cast's format, theType, is not walked. Only the expression being cast is rewritten.
        case ast: TypeCastCustomExpression if ast.theType != null && ast.term1 != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[TypeCastCustomExpression]
          val term1 = replace(a.term1, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(term1 = term1).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // This is the same rule as TypeCastCustomExpression: the target type stays, and the
        // operand is rewritten.
        case ast: AsInstanceOfCustomExpression if ast.theType != null && ast.term1 != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[AsInstanceOfCustomExpression]
          val term1 = replace(a.term1, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(term1 = term1).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The wrapped expression is rewritten, and the wrapper is kept.
        case ast: SomeCustomExpression if ast.expression != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SomeCustomExpression]
          val b = a.copy(expression = replace(a.expression, scope).asInstanceOf[CustomExpression]).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The type is kept. Only term is walked.
        case ast: MutableExpression if ast.theType != null && ast.term != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[MutableExpression]
          val term = replace(a.term, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(term = term).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Every expression in the block is rewritten before the final one.
        case ast: OutAssignExpressionOnlyBlock =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[OutAssignExpressionOnlyBlock]
          val expressions = a.expressions.map(replace(_, scope).asInstanceOf[CustomExpression])
          val theExpression = replace(a.theExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(expressions = expressions, theExpression = theExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The inner expression is rewritten, and the wrapper stays around it.
        case ast: ReplaceNullColumnWithSchemaDefaultExpression =>
          val a =
            if (npre) ast
            else optimize.visitPre(ast, scope).asInstanceOf[ReplaceNullColumnWithSchemaDefaultExpression]
          val b =
            a.copy(
              expression = replace(a.expression, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Only the key is rewritten. vectorValues is required but left untouched.
        case ast: VectorLookupExpression if ast.keyExpression != null && ast.vectorValues != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[VectorLookupExpression]
          val b =
            a.copy(
              keyExpression = replace(a.keyExpression, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The key is rewritten first, then the array.
        case ast: ArrayLookupExpression if ast.keyExpression != null && ast.arrayExpr != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayLookupExpression]
          val b =
            a.copy(
              keyExpression = replace(a.keyExpression, scope).asInstanceOf[CustomExpression],
              arrayExpr = replace(a.arrayExpr, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The wrapped record must still be a RecordCustomExpression after rewriting, or the cast
        // throws.
        case ast: GenericRowWithSchemaWrapper =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[GenericRowWithSchemaWrapper]
          val b =
            a.copy(
              expression = replace(a.expression, scope).asInstanceOf[RecordCustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // Both the array and the index are rewritten as expressions.
        case ast: VectorIndexAssignmentCustomExpression if ast.arrayName != null && ast.indexExpression != null =>
          val a =
            if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[VectorIndexAssignmentCustomExpression]
          val b =
            a.copy(
              arrayName = replace(a.arrayName, scope).asInstanceOf[CustomExpression],
              indexExpression = replace(a.indexExpression, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // This node has no children to walk, so a pass that changes literals or simple names does
        // it in visitPre or visitPost here. The leaf terms inside it are never visited on their
        // own.
        case ast: SimpleCustomExpression if ast.lit != null && ast.name != null =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SimpleCustomExpression]
          if (npost) a else optimize.visitPost(a, a.getId(), scope).asInstanceOf[CustomExpression]

        // The lower limit is rewritten before the upper limit.
        case ast: RangeExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[RangeExpression]
          val b =
            a.copy(
              lowerLimitExpr = replace(a.lowerLimitExpr, scope).asInstanceOf[CustomExpression],
              upperLimitExpr = replace(a.upperLimitExpr, scope).asInstanceOf[CustomExpression]
            ).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The name is kept. Only the expression is walked.
        case ast: TupleCustomExpressionScala if ast.name != null && ast.expression != null =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[TupleCustomExpressionScala]
          val expression = replace(a.expression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(expression = expression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        // The end index is optional, so an open-ended slice stays open-ended after rewriting.
        case ast: SlicedVectorCustomExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SlicedVectorCustomExpression]
          val b = a
            .copy(
              arrayName = replace(a.arrayName, scope).asInstanceOf[CustomExpression],
              startIndexExpression = replace(a.startIndexExpression, scope).asInstanceOf[CustomExpression],
              endIndexExpression = a.endIndexExpression.map(replace(_, scope).asInstanceOf[CustomExpression])
            )
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[CustomExpression]

        case ast: ParameterisedDataTypeExpression if ast.dataType != null =>
          // Returned as is, without visiting
          ast

        // This case is reached only when the earlier SimpleArrayCustomTerm guard failed, that is,
        // when arrayName or indexExpression is null.
        case ast: SimpleArrayCustomTerm =>
          val a   = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[SimpleArrayCustomTerm]
          val indexExpression = replace(a.indexExpression, scope).asInstanceOf[CustomExpression]
          val b   = a.copy(indexExpression = indexExpression).inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VariableCustomTerm]

        // Catches ArrayTypeCustomTerm nodes whose field is null.
        case ast: ArrayTypeCustomTerm =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[ArrayTypeCustomTerm]
          val b = a
            .copy(arrayTerm = replace(a.arrayTerm, scope).asInstanceOf[SimpleArrayCustomTerm])
            .inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VariableCustomTerm]

        // The vector's contents are not walked. Only the node itself is offered to the two visits.
        case ast: VectorCustomExpression =>
          val a = if (npre) ast else optimize.visitPre(ast, scope).asInstanceOf[VectorCustomExpression]
          val b = a.inheritLabel(a)
          if (npost) b else optimize.visitPost(b, a.getId(), scope).asInstanceOf[VectorCustomExpression]

        // Variables, literals, ports and format descriptors are returned without calling visitPre
        // or visitPost. A pass can change them only by rewriting the node that contains them.
        case x: SimpleVariableCustomTerm if x.name != null =>
          x
        // The extractor binds a new local named scope here, which hides the traversal scope within
        // this case only.
        case x @ ScopedVariableCustomTerm(scope, name) if scope != null && scope.name != null && name != null =>
          x
        case x: GlobalVariableCustomTerm if x.name != null =>
          x
        case x: StringLiteralCustomTerm if x.value != null =>
          x
        case x: DoubleLiteralCustomTerm => x
        case x: IntLiteralCustomTerm    => x
        case x: PortAssign              => x
        case ast: TypeCast if ast.format != null =>
          ast
        case ast: DataTypeName if ast.name != null =>
          ast
        case ast: DateTimeFormat if ast.format != null && ast.delimiter != null =>
          ast
        case ast: NumberFormat if ast.precision != null && ast.scale != null && ast.delimiter != null =>
          ast
        case ast: StringFormat if ast.maxLen != null && ast.delimiter != null =>
          ast
        case ast: VectorCustomExpressionScala if ast.literals != null && ast.name != null =>
          ast
        case ast: VectorInitializationExpression =>
          ast
        // Any AST class not listed above, any listed class whose guard failed, and a null child
        // all end here. A new node type therefore needs its own case before this one.
        case x => throw new Exception(s"Unhandled AST node ($x) - every AST element should be here")
      }

      // The result always carries the id of the node that went in, even when a pass returned a new
      // node, so ids stay the same across passes.
      rewritten.inheritId(ast)
    }

    // The walk starts from the root with the caller's scope, or the global scope by default.
    replace(ast1, scope1)
  }

  /**
   * This object holds the date and time helpers. It builds Spark expression nodes for truncation,
   * differences and additions, and converts format patterns from Alteryx to Spark and from Spark
   * to Snowflake.
   */
  object DateTimeUtils {

    /**
     * The last argument must be a SimpleCustomExpression holding a string literal, and the first
     * argument is the date. Otherwise a cast or get throws. The unit is lowercased before
     * matching, so "Month" gives date_trunc('month', d). "lastofmonth" gives last_day(d). Only
     * "seconds" maps to second truncation; any other text, including "second", gives day
     * truncation.
     */
    def alteryxDateTrim(args: List[CustomExpression]): CustomExpression = {
      val alteryxUnit = args.last.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm]
      alteryxUnit.value.toLowerCase match {
        case "lastofmonth" =>
          FunctionCustomExpression("last_day", List(args.head))
        case "minute" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("minute"))), args.head)
          )
        case "day" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("day"))), args.head)
          )
        case "hour" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("hour"))), args.head)
          )
        case "year" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("year"))), args.head)
          )
        case "month" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("month"))), args.head)
          )
        case "firstofmonth" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("month"))), args.head)
          )
        case "seconds" =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("second"))), args.head)
          )
        case _ =>
          FunctionCustomExpression(
            "date_trunc",
            List(SimpleCustomExpression(Some(StringLiteralCustomTerm("day"))), args.head)
          )
      }
    }

    /**
     * Each value's name is the upper-case unit word. Alteryx unit keywords reach these values
     * through unitKeyWords.
     */
    object SparkTimeUnit extends Enumeration {
      type SparkTimeUnit = Value

      val YEAR        = Value("YEAR")
      val QUARTER     = Value("QUARTER")
      val MONTH       = Value("MONTH")
      val WEEK        = Value("WEEK")
      val DAY         = Value("DAY")
      val HOUR        = Value("HOUR")
      val MINUTE      = Value("MINUTE")
      val SECOND      = Value("SECOND")
      val DECISECOND  = Value("DECISECOND")
      val CENTISECOND = Value("CENTISECOND")
      val MILLISECOND = Value("MILLISECOND")
      val MICROSECOND = Value("MICROSECOND")
      val NANOSECOND  = Value("NANOSECOND")
      val PICOSECOND  = Value("PICOSECOND")
      val FEMTOSECOND = Value("FEMTOSECOND")
      val ATTOSECOND  = Value("ATTOSECOND")

      /**
       * The end is listed before the start. YEAR and QUARTER divide months_between by 12 or 3 and
       * cast to the integer format, so 30 months gives 30 / 12 = 2.5 before the cast. WEEK divides
       * datediff by 7. DAY and all sub-second units return datediff in days.
       */
      def dateDiffExpression(
        end:   CustomExpression,
        start: CustomExpression,
        unit:  SparkTimeUnit
      ): CustomExpression with Product with java.io.Serializable = {
        // The timestamps keep their time of day for hours, minutes and seconds; the other units
        // go through to_date. With the cast difference in seconds, two times one day apart give
        // 86400 / 3600 = 24 hours or 86400 / 60 = 1440 minutes.
        val endTimeStamp = TypeCastCustomExpression(
          getCustomDataFormatForTSchema(TDoubleSchema()),
          FunctionCustomExpression("to_timestamp", List(end))
        )
        val startTimeStamp = TypeCastCustomExpression(
          getCustomDataFormatForTSchema(TDoubleSchema()),
          FunctionCustomExpression("to_timestamp", List(start))
        )
        // The day-based branches use the date-only values, so the time of day does not affect YEAR
        // through DAY.
        val endDate        = FunctionCustomExpression("to_date", List(end))
        val startDate      = FunctionCustomExpression("to_date", List(start))
        val difference     = BinOpCustomExpression("-", endTimeStamp, startTimeStamp)
        // SECOND gets a factor of 1, so its difference is divided by 1.0 and stays a number of
        // seconds.
        val factorToDivide = if (HOUR == unit) 3600 else if (MINUTE == unit) 60 else 1
        val factorExpression =
          SimpleCustomExpression(Some(DoubleLiteralCustomTerm(factorToDivide)))

        if (YEAR == unit) {
          TypeCastCustomExpression(
            getCustomDataFormatForTSchema(TIntSchema()),
            BinOpCustomExpression(
              "/",
              FunctionCustomExpression("months_between", List(endDate, startDate)),
              SimpleCustomExpression(Some(IntLiteralCustomTerm(12)))
            )
          )

        } else if (QUARTER == unit) {

          TypeCastCustomExpression(
            getCustomDataFormatForTSchema(TIntSchema()),
            BinOpCustomExpression(
              "/",
              FunctionCustomExpression("months_between", List(endDate, startDate)),
              SimpleCustomExpression(Some(IntLiteralCustomTerm(3)))
            )
          )

        } else if (MONTH == unit) {
          TypeCastCustomExpression(
            getCustomDataFormatForTSchema(TIntSchema()),
            FunctionCustomExpression("months_between", List(endDate, startDate))
          )
        } else if (WEEK == unit) {
          TypeCastCustomExpression(
            getCustomDataFormatForTSchema(TIntSchema()),
            BinOpCustomExpression(
              "/",
              FunctionCustomExpression("datediff", List(endDate, startDate)),
              SimpleCustomExpression(Some(IntLiteralCustomTerm(7)))
            )
          )
        } else if (DAY == unit) {
          FunctionCustomExpression("datediff", List(endDate, startDate))
        } else if (HOUR == unit || MINUTE == unit || SECOND == unit) {
          BinOpCustomExpression("/", difference, factorExpression)
        } else { // Default case is same as DAY
          FunctionCustomExpression("datediff", List(endDate, startDate))
        }
      }

      /**
       * The match covers all sixteen values. YEAR gives add_months(d, amount * 12), and WEEK gives
       * date_add(d, amount * 7). HOUR scales the amount to seconds, so 2 hours adds 7200 to the
       * timestamp as a double. MILLISECOND with amount 500 gives (t * 1000 + 500) / 1000, that is
       * t + 0.5 seconds.
       */
      def toSparkCustomExpression(
        startDate: CustomExpression,
        amount:    CustomExpression,
        unit:      SparkTimeUnit
      ): CustomExpression with Product with java.io.Serializable = {
        unit match {
          case YEAR    => addMonths(startDate, amount, Some(12))
          case QUARTER => addMonths(startDate, amount, Some(3))
          case MONTH   => addMonths(startDate, amount)
          case WEEK    => addDays(startDate, amount, Some(7))
          case DAY     => addDays(startDate, amount)
          case HOUR =>
            timestampScaleAndAdd(startDate, scaleAmountToSeconds(amount, 3600), None)
          case MINUTE =>
            timestampScaleAndAdd(startDate, scaleAmountToSeconds(amount, 60), None)
          case SECOND =>
            timestampScaleAndAdd(startDate, scaleAmountToSeconds(amount, 1), None)
          case DECISECOND => timestampScaleAndAdd(startDate, amount, Some(1))

          case CENTISECOND => timestampScaleAndAdd(startDate, amount, Some(2))
          case MILLISECOND => timestampScaleAndAdd(startDate, amount, Some(3))
          case MICROSECOND => timestampScaleAndAdd(startDate, amount, Some(6))
          case NANOSECOND  => timestampScaleAndAdd(startDate, amount, Some(9))
          case PICOSECOND  => timestampScaleAndAdd(startDate, amount, Some(12))
          case FEMTOSECOND => timestampScaleAndAdd(startDate, amount, Some(15))
          case ATTOSECOND  => timestampScaleAndAdd(startDate, amount, Some(18))
        }
      }

      /**
       * A factor of 1 returns the amount node itself, which avoids building a needless "* 1".
       */
      private def scaleAmountToSeconds(amount: CustomExpression, factor: Int): CustomExpression = {
        factor match {
          case 1 => amount
          case _ =>
            BinOpCustomExpression(
              "*",
              amount,
              SimpleCustomExpression(Some(IntLiteralCustomTerm(factor)))
            )
        }
      }

      /**
       * With a factor, the amount is multiplied before date_add. Without one, it is passed as it
       * is.
       */
      private def addDays(
        startDate: CustomExpression,
        amount:    CustomExpression,
        factor:    Option[Int] = None
      ): FunctionCustomExpression = {
        factor match {
          case Some(value) =>
            FunctionCustomExpression(
              "date_add",
              List(
                startDate,
                BinOpCustomExpression("*", amount, SimpleCustomExpression(Some(IntLiteralCustomTerm(value))))
              )
            )

          case None => FunctionCustomExpression("date_add", List(startDate, amount))
        }
      }

      /**
       * This is the month counterpart of addDays: the optional factor multiplies the amount before
       * add_months.
       */
      private def addMonths(
        startDate: CustomExpression,
        amount:    CustomExpression,
        factor:    Option[Int] = None
      ): FunctionCustomExpression = {
        factor match {
          case Some(value) =>
            FunctionCustomExpression(
              "add_months",
              List(
                startDate,
                BinOpCustomExpression("*", amount, SimpleCustomExpression(Some(IntLiteralCustomTerm(value))))
              )
            )

          case None => FunctionCustomExpression("add_months", List(startDate, amount))
        }
      }

      /**
       * The start keeps its time of day when the amount is added. Some(n) scales by 10^n before
       * adding and divides back after, which equals t + amount / 10^n. None adds the amount as is.
       */
      private def timestampScaleAndAdd(
        startDate: CustomExpression,
        amount:    CustomExpression,
        factor:    Option[Int]
      ): TypeCastCustomExpression = {

        // The scaling power is computed once per call with Math.pow, and the same double literal
        // is used for the multiply and the divide.
        factor match {
          case Some(value) =>
            TypeCastCustomExpression(
              getCustomDataFormatForTSchema(TTimestampType()),
              BinOpCustomExpression(
                "/",
                BinOpCustomExpression(
                  "+",
                  BinOpCustomExpression(
                    "*",
                    TypeCastCustomExpression(
                      getCustomDataFormatForTSchema(TDoubleSchema()),
                      FunctionCustomExpression(
                        "to_timestamp",
                        List(startDate)
                      )
                    ),
                    SimpleCustomExpression(Some(DoubleLiteralCustomTerm(Math.pow(10, value))))
                  ),
                  amount
                ),
                SimpleCustomExpression(Some(DoubleLiteralCustomTerm(Math.pow(10, value))))
              )
            )

          case None =>
            // Here the amount is taken to be in seconds already, as scaleAmountToSeconds provides
            // for HOUR, MINUTE and SECOND.
            TypeCastCustomExpression(
              getCustomDataFormatForTSchema(TTimestampType()),
              BinOpCustomExpression(
                "+",
                TypeCastCustomExpression(
                  getCustomDataFormatForTSchema(TDoubleSchema()),
                  FunctionCustomExpression("to_timestamp", List(startDate))
                ),
                amount
              )
            )

        }
      }

    }

    /**
     * Keys are stored in lower case and matched exactly. range produces each prefix from three
     * letters upward, for example yea, year and years, and mon, mont, month and months. The lists
     * add short names, plural forms and the digit counts "1" to "18". None of the keys produced
     * here collide with each other. No keyword leads to QUARTER or WEEK.
     */
    val unitKeyWords: Map[String, SparkTimeUnit.SparkTimeUnit] =
      range("yea", "years", SparkTimeUnit.YEAR) ++
        range("mon", "months", SparkTimeUnit.MONTH) ++
        range("day", "days", SparkTimeUnit.DAY) ++
        range("hou", "hours", SparkTimeUnit.HOUR) ++
        range("min", "minutes", SparkTimeUnit.MINUTE) ++
        range("sec", "seconds", SparkTimeUnit.SECOND) ++
        mapListToKey(List("ds", "dsec", "dsecs", "deciseconds", "1"), SparkTimeUnit.DECISECOND) ++
        mapListToKey(List("cs", "csec", "csecs", "centiseconds", "2"), SparkTimeUnit.CENTISECOND) ++
        mapListToKey(List("ms", "msec", "msecs", "milliseconds", "3"), SparkTimeUnit.MILLISECOND) ++
        mapListToKey(List("us", "usec", "usecs", "microseconds", "6"), SparkTimeUnit.MICROSECOND) ++
        mapListToKey(List("ns", "nsec", "nsecs", "nanoseconds", "9"), SparkTimeUnit.NANOSECOND) ++
        mapListToKey(List("ps", "psec", "psecs", "picoseconds", "12"), SparkTimeUnit.PICOSECOND) ++
        mapListToKey(List("fs", "fsec", "fsecs", "femtoseconds", "15"), SparkTimeUnit.FEMTOSECOND) ++
        mapListToKey(List("as", "asec", "asecs", "attoseconds", "18"), SparkTimeUnit.ATTOSECOND)

    /**
     * This maps every string in the list to the same unit. A duplicate string would just keep one
     * entry.
     */
    def mapListToKey(keys: List[String], key: SparkTimeUnit.SparkTimeUnit) = {
      keys.map(k => (k -> key)).toMap
    }

    // Maps every prefix of end, starting with start, to key
    def range(
      start: String,
      end:   String,
      key:   SparkTimeUnit.SparkTimeUnit
    ): Map[String, SparkTimeUnit.SparkTimeUnit] = {
      // replaceFirst reads start as a regular expression, so start must contain no regex
      // metacharacters. For "yea" and "years", the remainder is "rs".
      val increments = end.replaceFirst(start, "")

      // The fold grows the prefix one character at a time: ("yea", {yea}) becomes ("year", +year)
      // and then ("years", +years). When end equals start, only start is mapped.
      val res = increments.foldLeft(start, Map[String, SparkTimeUnit.SparkTimeUnit](start -> key))((acc, curr) =>
        (acc._1 + curr, acc._2 ++ Map((acc._1 + curr -> key)))
      )
      res._2
    }

    def sparkDateFormat(alteryxFormatString: String, dateExpression: CustomExpression): CustomExpression = {

      // The direct expressions apply only when the whole format string is exactly one specifier.
      // "%d" alone goes through DirectDateFormatExpressions, while "%d/%m" goes through string
      // substitution; both give a two-digit day "dd".
      DirectDateFormatExpressions(alteryxFormatString, dateExpression).getOrElse(
        FunctionCustomExpression(
          "date_format",
          List(
            dateExpression,
            SimpleCustomExpression(Some(StringLiteralCustomTerm(sparkDateFormatSpecifier(alteryxFormatString))))
          )
        )
      )
    }

    // Converts output of sparkDateFormat to snowflake output
    def convertSparkToSnowflakeDateFormat(sparkFormatString: CustomExpression): CustomExpression =
      // Only a bare string literal with no name is rewritten. Every other expression, such as a
      // function call, is returned unchanged.
      sparkFormatString match {
        case SimpleCustomExpression(Some(lit: StringLiteralCustomTerm), None) =>
          SimpleCustomExpression(
            lit = Some(StringLiteralCustomTerm(snowflakeDateFormatSpecifier(lit.value)))
          )
        case expr => expr

      }

    // Convert alteryx date format to spark date format
    def sparkDateFormatSpecifier(alteryxSpecifierString: String): String =
      // Each key is replaced everywhere, in Map iteration order, which for a map this size is not
      // declaration order. Leftover "%N" digits then become S's. "%Y-%m-%d %H:%M:%S.%3" becomes
      // "yyyy-MM-dd HH:mm:ss.SSS".
      replaceSpecifierWithS(
        alteryxToSparkFormatMap.foldLeft(alteryxSpecifierString)((acc, curr) => acc.replace(curr._1, curr._2))
      )

    // Converts spark date format to snowflake date format
    private def snowflakeDateFormatSpecifier(sparkSpecifierString: String) = {
      // To make sure we dont replace MM in MMDDDDMMMM
      val regexForReplacement = (str: String) => s"(?<![A-Za-z0-9])$str(?![A-Za-z0-9])"

      // The S run is turned into FFn before tokens are mapped. Continuing the example, "yyyy-MM-dd
      // HH:mm:ss.SSS" becomes "yyyy-MM-dd HH:mm:ss.FF3" and then "YYYY-MM-DD HH24:MI:SS.FF3".
      // Tokens go into the pattern unescaped, so they must not contain regex metacharacters.
      sparkToSnowflakeFormatMap.foldLeft(replaceSpecifierWithFF(sparkSpecifierString))((acc, curr) => {
        // The lookarounds stop a key from matching inside a longer token. "MM" does not match in
        // "MMM", and "HH" does not match again in an already replaced "HH24" because of the digits
        // that follow it.
        acc.replaceAll(regexForReplacement.apply(curr._1), curr._2)
      })
    }

    /**
     * Every key is a distinct two-character "%x", and no value contains "%". So one replacement
     * can never create or consume another key, and the order in which they are applied does not
     * change the result. Numeric specifiers such as "%3" are not in the map; replaceSpecifierWithS
     * handles them afterwards.
     */
    val alteryxToSparkFormatMap      =
      Map(
        // Day of week
        "%a" -> "E",
        "%A" -> "EEEE",

        // Month
        "%b" -> "MMM",
        "%B" -> "MMMM",

        // Day of month
        "%d" -> "dd",
        "%D" -> "MM/dd/yyyy",
        "%e"     -> "d",

        // Hour
        "%h" -> "MMM", // Same as %b
        "%H" -> "HH",
        "%I" -> "hh",
        "%k" -> "HH",
        "%l" -> "hh",

        // Minutes
        "%M" -> "mm",

        // Month again
        "%m" -> "MM",

        // AM/PM
        "%p" -> "a",
        "%P" -> "a",

        // Seconds
        "%S" -> "ss",

        // Time variations
        "%T" -> "HH:mm:ss",
        "%X" -> "hh:mm:ss a",

        // Year variations
        "%y" -> "yy",
        "%Y" -> "yyyy",

        // Timezone
        "%z" -> "Z",
        "%Z" -> "z"
      )

    /**
     * This map is used only by key, through sparkToSnowflakeFormatMap, to find the Snowflake token
     * for the Spark token that the same Alteryx key produces.
     */
    val alteryxToSnowflakeFormatMap: Map[String, String] =
      Map(
        // Day of week
        "%a" -> "DY",
        "%A" -> "DY",

        // Month
        "%b" -> "MON",
        "%B" -> "MMMM",

        // Day of month
        "%d" -> "DD",
        "%D" -> "MM/DD/YYYY",
        "%e"     -> "DD",

        // Hour
        "%h" -> "MON", // Same as %b
        "%H" -> "HH24",
        "%I" -> "HH12",
        "%k" -> "HH24",
        "%l" -> "HH12",

        // Minutes
        "%M" -> "MI",

        // Month again
        "%m" -> "MM",

        // AM/PM
        "%p" -> "AM",
        "%P" -> "AM",

        // Seconds
        "%S" -> "SS",

        // Time variations
        "%T" -> "HH24:MI:SS",
        "%X" -> "HH12:MI:SS AM",

        // Year variations
        "%y" -> "YY",
        "%Y" -> "YYYY",

        // Timezone
        "%z" -> "TZHTZM",
        "%Z" -> "TZD"
      )

    /**
     * Several Alteryx keys share a Spark token (MMM, HH, hh, a), and each such pair also shares
     * its Snowflake token, so collapsing them into one key loses nothing. A Spark token with no
     * Snowflake entry maps to itself.
     */
    private lazy val sparkToSnowflakeFormatMap: Map[String, String] =
      // The result is keyed by Spark token, so it has fewer entries than the Alteryx maps. For
      // example, %H and %k both become HH → HH24. Multi-character values such as "MM/dd/yyyy"
      // become whole keys, and these match only as a complete run surrounded by non-alphanumeric
      // characters.
      alteryxToSparkFormatMap.map {
        case (alteryxKey, sparkKey) =>
          (sparkKey, alteryxToSnowflakeFormatMap.getOrElse(alteryxKey, sparkKey))
      }

    // Replaces %N with N S's, at most 6
    private def replaceSpecifierWithS(format: String): String = {
      // The number can have any number of digits and is capped at six S's: "%3" gives "SSS", and
      // "%12" gives "SSSSSS". Any "%" followed by digits is replaced, wherever it appears.
      val regex = "%(\\d+)".r
      regex.replaceAllIn(format, m => "S" * math.min(m.group(1).toInt, 6))
    }

    // Replaces the run of S's with FFN, where N is the number of S's
    private def replaceSpecifierWithFF(format: String) = {
      // The count covers every S in the whole string, but only when ".S" appears. "ss.SSS" gives 3
      // and becomes "ss.FF3". A pattern with S's but no ".S" is returned unchanged.
      val subSecondsNeeded = if (format.contains(".S")) format.count(_ == 'S') else 0

      if (subSecondsNeeded == 0) format
      else format.replace("S" * subSecondsNeeded, s"FF${subSecondsNeeded}")
    }

    // converts date to string with format = formatString
    private def simpleDateFormat(formatString: String, dateExpression: CustomExpression): FunctionCustomExpression = {
      // The pattern is passed as a plain string literal, with no further translation.
      FunctionCustomExpression(
        "date_format",
        List(dateExpression, SimpleCustomExpression(Some(StringLiteralCustomTerm(formatString))))
      )
    }

    /**
     * This builds a method-call node, date_format(expr, fmt).startsWith(prefix), which the %e, %k
     * and %l cases use to test for a leading zero.
     */
    private def startsWith(
      expression:       CustomExpression,
      formatString:     String,
      startsWithString: String
    ): FunctionOnObjectExpression = {

      FunctionOnObjectExpression(
        simpleDateFormat(formatString, expression),
        FunctionCustomExpression(
          "startsWith",
          List(SimpleCustomExpression(Some(StringLiteralCustomTerm(startsWithString))))
        )
      )
    }
    /**
     * Spark's substr counts from 1, so a start of 2 with a length of 1 takes the second character
     * of the formatted value.
     */
    private def substr(
      expression:   CustomExpression,
      formatString: String,
      startPos:     Int,
      length:       Int
    ): CustomExpression = {

      FunctionCustomExpression(
        "substr",
        List(
          simpleDateFormat(formatString, expression),
          SimpleCustomExpression(Some(IntLiteralCustomTerm(startPos))),
          SimpleCustomExpression(Some(IntLiteralCustomTerm(length)))
        )
      )

    }

    /**
     * The chosen character is left-padded with a space to a width of 2. For an hour "07", substr
     * gives "7", and lpad turns it into " 7".
     */
    private def lpaddedWithSpace(
      expression:   CustomExpression,
      formatString: String,
      startPos:     Int,
      length:       Int
    ): CustomExpression = {
      FunctionCustomExpression(
        "lpad",
        List(
          substr(expression, formatString, startPos, length),
          SimpleCustomExpression(Some(IntLiteralCustomTerm(2))),
          SimpleCustomExpression(Some(StringLiteralCustomTerm(" ")))
        )
      )
    }

    /**
     * This object returns Some only when the whole format string is exactly one of the listed
     * specifiers. None tells sparkDateFormat to fall back to pattern substitution. Some results
     * are numbers rather than strings, for example %j and %w.
     */
    object DirectDateFormatExpressions {

      def apply(formatSpecifier: String, dateExpression: CustomExpression): Option[CustomExpression] =
        formatSpecifier match {
          // The year is divided by 100 and rounded up: 2024 gives 20.24, which becomes 21, while
          // 2000 gives exactly 20.
          case "%C" =>
            Some(
              FunctionCustomExpression(
                "ceil",
                List(
                  BinOpCustomExpression(
                    "/",
                    FunctionCustomExpression("year", List(dateExpression)),
                    SimpleCustomExpression(Some(IntLiteralCustomTerm(100)))
                  )
                )
              )
            )
          case "%D" => Some(simpleDateFormat("MM/dd/yyyy", dateExpression))
          // %U and %W both map to weekofyear, so the two specifiers give the same week number
          // here.
          case "%U" => Some(FunctionCustomExpression("weekofyear", List(dateExpression)))
          case "%W" => Some(FunctionCustomExpression("weekofyear", List(dateExpression)))
          case "%X" => Some(simpleDateFormat("hh:mm:ss a", dateExpression))

          // A two-digit day keeps its leading zero: "05" stays "05", as %d does in longer formats.
          case "%d" => Some(simpleDateFormat("dd", dateExpression))
          // A two-digit day with a leading zero has the zero replaced by a space: "05" gives " 5".
          case "%e" =>
            Some(
              IfElseCustomExpression(
                startsWith(dateExpression, "dd", "0"),
                lpaddedWithSpace(dateExpression, "dd", 2, 1),
                simpleDateFormat("dd", dateExpression)
              )
            )
          case "%j" => Some(FunctionCustomExpression("dayofyear", List(dateExpression)))
          // This is the 24-hour counterpart of %e: an hour with a leading zero, such as "07",
          // becomes " 7", and other hours keep their two digits.
          case "%k" =>
            Some(
              IfElseCustomExpression(
                startsWith(dateExpression, "HH", "0"),
                lpaddedWithSpace(dateExpression, "HH", 2, 1),
                simpleDateFormat("HH", dateExpression)
              )
            )
          // This uses the 12-hour "hh" value with the same space padding, so 09:00 gives " 9".
          case "%l" =>
            Some(
              IfElseCustomExpression(
                startsWith(dateExpression, "hh", "0"),
                lpaddedWithSpace(dateExpression, "hh", 2, 1),
                simpleDateFormat("hh", dateExpression)
              )
            )
          case "%u" =>
            // dayofweek gives 1 for Sunday; mapped to 7 for Sunday, otherwise dayofweek - 1
            Some(
              IfElseCustomExpression(
                BinOpCustomExpression(
                  "==",
                  FunctionCustomExpression("dayofweek", List(dateExpression)),
                  SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
                ),
                SimpleCustomExpression(Some(IntLiteralCustomTerm(7))),
                BinOpCustomExpression(
                  "-",
                  FunctionCustomExpression("dayofweek", List(dateExpression)),
                  SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
                )
              )
            )
          // This shifts dayofweek down by one, so Sunday is 0 and Saturday is 6, unlike %u.
          case "%w" =>
            Some(
              BinOpCustomExpression(
                "-",
                FunctionCustomExpression("dayofweek", List(dateExpression)),
                SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
              )
            )
          case _ => None
        }
    }

  }

  /**
   * This gives the cast format used by generated TypeCastCustomExpression nodes. Decimal shares
   * the double format. Arrays, structs and any other schema fall back to the string format.
   */
  def getCustomDataFormatForTSchema(x: TSchema): CustomDataFormat = {
    x match {
      case TIntSchema()       => NumberFormat(precision = Some(4), scale = None, delimiter = None, theType = "integer")
      case TStringSchema()    => StringFormat(maxLen = None, delimiter = None)
      case TDoubleSchema()    => NumberFormat(precision = Some(38), scale = None, delimiter = None, theType = "double")
      case TDecimalType()     => NumberFormat(precision = Some(38), scale = None, delimiter = None, theType = "double")
      case TBooleanSchema()   => BooleanFormat()
      case TTimestampType()   => DateFormat(Some("yyyy-MM-dd HH:mm:ss.SSSS"), None)
      case _                  => StringFormat(maxLen = None, delimiter = None)

    }
  }

  /**
   * Long literals get their own "long" format. String literals and any other literal kind get the
   * string format.
   */
  def getLiteralFormat(literal: LiteralCustomTerm): CustomDataFormat = {
    literal match {
      case value: IntLiteralCustomTerm =>
        NumberFormat(precision = Some(4), scale = None, delimiter = None, theType = "integer")
      case value: LongLiteralCustomTerm =>
        NumberFormat(precision = Some(8), scale = None, delimiter = None, theType = "long")
      case value: BooleanLiteralCustomTerm => BooleanFormat()
      case value: DoubleLiteralCustomTerm =>
        NumberFormat(precision = Some(38), scale = None, delimiter = None, theType = "double")
      case _ => StringFormat(maxLen = None, delimiter = None)

    }
  }

  /**
   * Each metacharacter gets one backslash in front (the printer escapes it for SQL): "a.b" becomes
   * a \ . b. A hyphen and all other characters are left alone.
   */
  def escapeRegexCharacters(chars: String): String = chars.replaceAll("([\\[\\]{}^$|?*+().\\\\])", "\\\\$1")

  /**
   * Because the trait is sealed, all of its subclasses are declared here, in this file.
   */
  sealed trait TSchema
  case class TIntSchema()                                                         extends TSchema
  case class TStringSchema()                                                      extends TSchema
  case class TDoubleSchema()                                                      extends TSchema
  case class TBooleanSchema()                                                     extends TSchema
  /**
   * The element schema is paired with containsNull.
   */
  case class TArraySchema(dataType: TSchema, containsNull: Boolean)               extends TSchema
  /**
   * Each field name maps to a schema paired with a Boolean flag.
   */
  case class TStructSchema(struct: scala.collection.immutable.Map[String, (TSchema, Boolean)]) extends TSchema
  case class TTimestampType()                                                     extends TSchema
  case class TDecimalType()                                                       extends TSchema

  // scope object passed along during traversal:
  //   The traversal starts with GlobalScope. If we hit a function definition, we create a nested FunctionScope, within which we create nested
  //   types. Types are StructTypes and can contain themselves another nested StructType.
  //   Example (Scope(type)): global -> myfun1(GlobalScope) -> TypeA(FunctionScope) -> Field1 (TypeScope) -> InnerField2 (TypeScope), MyFun2 (FunctionScope), ...
  case class TraverseScope(name: String, _type: ScopeType.Value, parent: Option[TraverseScope] = None) {
    /**
     * Names are joined with "_", so they read like paths: global, then global_f, then
     * global_f_ifBody. Two sibling scopes with the same name and type are equal as case-class
     * values, because the parent is part of equality.
     */
    def makeNestedScope(name: String, _type: ScopeType.Value) = {
      TraverseScope(this.name + "_" + name, _type, Some(this))
    }
  }

  object TraverseScope {
    /**
     * Each call returns a new scope named "global" with no parent. All such values are equal to
     * each other.
     */
    def globalScope() = TraverseScope("global", ScopeType.GlobalScope)
  }

  object ScopeType extends Enumeration {
    /**
     * These values label what kind of construct opened a scope: the root, a function, a type, or a
     * statement part.
     */
    val GlobalScope, FunctionScope, TypeScope, StatementScope = Value
  }

}
