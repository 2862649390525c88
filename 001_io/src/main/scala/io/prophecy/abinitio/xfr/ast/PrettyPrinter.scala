/*
 * Turns a CustomAST tree back into DML source text. A single recursive printDML matches each node
 * kind, from literals and formats through expressions and statements up to functions and whole
 * transforms, and builds its text from the printed text of the children. Two flags shape the
 * output: whether expression statements end in a semicolon, and whether key lists print as vectors
 * or as brace lists. Most recursive calls go through the one-argument overload, which sets both
 * flags back to true, so a different setting reaches a child only where it is passed explicitly.
 */
package io.prophecy.abinitio.xfr.ast

object PrettyPrinter {
  /**
   * Maps a vector function name to the argument count at which its last argument is a key. Only
   * when a call has exactly that many arguments, and the last is a KeyExpression, is that argument
   * printed in brace form instead of as a vector.
   */
  private val VECTOR_FUNCTIONS_WITH_KEY_ARGUMENTS: Map[String, Int] = Map(
    "vector_search"          -> 3,
    "vector_bsearch"         -> 3,
    "vector_merge"           -> 3,
    "vector_sort"            -> 2,
    "vector_stable_sort"     -> 3,
    "vector_sort_dedup_last" -> 3,
    "vector_sort_dedup"      -> 3,
    "vector_select"          -> 3,
    "vector_min"             -> 2,
    "vector_max"             -> 2,
    "vector_merge"           -> 3,
    "vector_intersection"    -> 3
  )

  /**
   * addSemiColonForExprStmts controls the trailing semicolon on expression and function
   * statements. keyExpressionsAsVectors picks between the "[vector a,b]" and "{a;b}" forms for a
   * KeyExpression; it has no effect on any other node.
   */
  def printDML(ast: CustomAST, addSemiColonForExprStmts: Boolean, keyExpressionsAsVectors: Boolean = true): String = {
    ast match {
      case SimpleVariableCustomTerm(name)                                             => name
      case SimpleArrayCustomTerm(arrayName: String, indexExpression: CustomExpression) => s"$arrayName[${printDML(indexExpression)}]"
      case nested: NestedArrayCustomTerm                                              => s"${printDML(nested.getVectorIndexExpression)}"
      case arrayType: ArrayTypeCustomTerm                                             => printDML(arrayType.getLookupExpression)
      case ScopedVariableCustomTerm(scope: CustomTerm, name: String)                  => s"${printDML(scope)}.$name"
      case GlobalVariableCustomTerm(name: String)                                     => s"$$$name"

      // Quoted with single quotes after clean collapses doubled backslashes, so the value a\\b
      // prints as 'a\b'.
      case StringLiteralCustomTerm(value: String)      => s"'${clean(value)}'"
      case NullLiteralCustomTerm()                     => s"NULL"
      case DoubleLiteralCustomTerm(value: Double)      => value.toString
      case FloatLiteralCustomTerm(value: Float)        => value.toString
      case IntLiteralCustomTerm(value: Int)            => value.toString
      case LongLiteralCustomTerm(value: Long)          => value.toString
      case ByteLiteralCustomTerm(value: Byte)          => value.toString
      // Booleans print as the integers 1 and 0, not as words.
      case BooleanLiteralCustomTerm(value: Boolean)    => if (value) "1" else "0"

      // The first matching branch wins, so a set scale gives decimal(size, scale) whatever theType
      // says, and size.get is read in that branch. An integer type with size 1 prints integer(1);
      // any other or absent size prints integer(4).
      case NumberFormat(size, scale, delimiter, theType, _) => {
        if (scale.isDefined) {
          s"decimal(${size.get}, ${scale.get})"
        } else if (theType == "integer") {
          if (size.isDefined && size.get == 1) "integer(1)" else "integer(4)"
        } else if (theType == "long") {
          "integer(8)"
        } else if (theType == "double") {
          "real(8)"
        } else if (theType == "float") {
          "real(4)"
        } else if (theType == "decimal" && delimiter.nonEmpty) {
          s"""decimal("${clean(delimiter.get)}")"""
        } else { // this should also cover the decimal case
          "string"
        }
      }
      // The format and delimiter are appended as separate bracketed strings, so both present gives
      // date("fmt")("delim") and neither gives plain date.
      case DateFormat(format, delimiter, _) => {
        "date" + (if (format.isDefined) s"""("${clean(format.get)}")""" else "") +
        (if (delimiter.isDefined) s"""("${clean(delimiter.get)}")""" else "")
      }
      case DateTimeFormat(format, delimiter) => {
        "datetime" + (if (format.isDefined) s"""("${clean(format.get)}")""" else "") +
        (if (delimiter.isDefined) s"""("${clean(delimiter.get)}")""" else "")
      }
      case ByteFormat()     => "integer(1)"
      case BooleanFormat()  => "integer(1)"
      // An absent size still prints empty brackets, giving void().
      case VoidFormat(size) => s"void(${size.map(x => x.toString).getOrElse("")})"

      case StringFormat(_, delimiter, _) => {
        if (delimiter.nonEmpty) {
          s"""string("${clean(delimiter.get)}")"""
        } else {
          s"string"
        }
      }
      // The rows are joined with newlines after a single indent, so only the first row line
      // carries the leading spaces.
      case RecordFormat(rows: Seq[CustomSchemaRow], _) => {
        s"""record
           |    ${rows.map(row => printDML(row)).mkString("\n")}
           |end
        """.stripMargin
      }

      case ArrayFormat(format, _, _) => s"${printDML(format)}[int]"
      case UnknownFormat(typeName)   => s"${typeName}"

      case SimpleVariableCustomFormat(format, isArray, _, _) => s"$format${if (isArray) "[]" else ""}"

      // With no expression the trailing space stays, so type string and variable x print as
      // "string x ;"; with expression 5 it is "string x = 5;".
      case CustomSchemaRow(theType, theVariable, theExpression) => {
        var rest = ""
        if (theExpression.isDefined)
          rest = "= " + printDML(theExpression.get)
        s"${printDML(theType)} $theVariable ${rest};"
      }

      // Only a literal without a name, or a name without a literal, is matched here; any other
      // combination goes on to the later cases.
      case SimpleCustomExpression(Some(lit), None) => printDML(lit)
      case SimpleCustomExpression(None, Some(name))  => printDML(name)
      // Literal options are flattened first, so absent entries are dropped rather than printed.
      case VectorCustomExpression(literals, _, _) => s"""[vector ${literals.flatten.map(l => printDML(l)).mkString(",")}]"""
      case RecordCustomExpression(rows, _)          => s"""[record ${rows.map(r => printDML(r)).mkString(" ")}]"""
      case RecordExpression(theVariable, theExpression: Some[CustomExpression]) =>
        s"$theVariable ${printDML(theExpression.get)}"
      // In brace form a key that is a bare string literal with no name prints unquoted, so keys
      // 'a' and 'b' give {a;b}, while the vector form gives [vector 'a','b']. Any other key prints
      // normally.
      case KeyExpression(keys) => {
        if (keyExpressionsAsVectors)
          s"""[vector ${keys.map(k => printDML(k)).mkString(",")}]"""
        else
          s"""{${keys
            .map(
              key =>
                key match {
                  case SimpleCustomExpression(lit, name) =>
                    lit match {
                      case Some(x) =>
                        x match {
                          case StringLiteralCustomTerm(x) if name == None => x
                          case _                                          => printDML(key)
                        }
                      case _ => printDML(key)
                    }
                  case _ => printDML(key)
              }
            )
            .mkString(";")}}"""
      }
      // Uses the same unquoting rule as the brace form of KeyExpression, then appends the modifier
      // after a space, so 'id' with modifier descending prints as id descending.
      case KeySpecifierExpression(key, modifier) =>
        s"""${key match {
          case SimpleCustomExpression(lit, name) =>
            lit match {
              case Some(x) =>
                x match {
                  case StringLiteralCustomTerm(x) if name == None => x
                  case _                                          => printDML(key)
                }
              case _ => printDML(key)
            }
          case _ => printDML(key)
        }} ${modifier}"""

      case IfElseCustomExpression(condition: CustomExpression, theIf: CustomExpression, theElse: CustomExpression) => {
        s"""if (${printDML(condition)}) ${printDML(theIf)} else ${printDML(theElse)}"""
      }
      case IfCustomExpression(condition: CustomExpression, theIf: CustomExpression) => {
        s"""if (${printDML(condition)}) ${printDML(theIf)}"""
      }

      // Every argument is printed in vector form first; when the name, the argument count and the
      // KeyExpression type of the last argument all match the table, that last argument is printed
      // again in brace form. For example vector_sort(v, k) with two arguments becomes
      // vector_sort(v,{k}).
      case FunctionCustomExpression(_, origName, args) => {
        var argsPrinted = args.map(printDML(_))
        if (VECTOR_FUNCTIONS_WITH_KEY_ARGUMENTS.contains(origName)
            && args.length == VECTOR_FUNCTIONS_WITH_KEY_ARGUMENTS(origName)
            && args.last.isInstanceOf[KeyExpression]) {
          argsPrinted = argsPrinted.dropRight(1) :+ printDML(args.last, true, false)
        }
        (s"""$origName(""" + argsPrinted.mkString(",") + ")")
      }

      case BinOpCustomExpression(op, term1, term2) =>
        // Nested operations are bracketed so the printed text keeps the tree's grouping.
        s"${operand(term1)} ${if (op == "=!=") "!=" else op} ${operand(term2)}"
      // The operand is bracketed when it is itself a binary operation, so the negation of a + b
      // prints as "- (a + b)".
      case UnOpCustomExpression(op, term1) => s"$op ${operand(term1)}"
      case FunctionOnObjectExpression(factor, call) =>
        s"${printDML(factor)}.${printDML(call)}"
      case LookupCustomExpression(factor, field) => s"${printDML(factor)}.$field"
      case TypeCastCustomExpression(theType, term1) => {
        // The operand goes through operand, so a cast of a + b prints as (type)(a + b) and the
        // cast does not bind only to a.
        s"(${printDML(theType)})${operand(term1)}"
      }

      // The vector values are written inline as a vector literal after member, e.g. x member
      // [vector 1,2].
      case VectorLookupExpression(keyExpression, vectorValues) => {
        s"${printDML(keyExpression)} member ${vectorValues.map(v => printDML(v)).mkString("[vector ", ",", "]")}"
      }
      case ArrayLookupExpression(keyExpression, arrayExpr) => {
        s"${printDML(keyExpression)} member ${printDML(arrayExpr)}"
      }

      case VectorIndexAssignmentCustomExpression(arrayName, indexExpression) =>
        s"${printDML(arrayName)}[${printDML(indexExpression)}]"

      case KeywordBasedArgumentExpression(keyword, expression) =>
        s"$keyword = ${printDML(expression)}"

      // Several conditions for one case are joined by commas before the colon, and the default
      // line appears only when defaultExpr is present.
      case SwitchCaseExpression(switchCond, caseExprs, defaultExpr) => {
        s"""switch (${printDML(switchCond)})
           |  ${caseExprs
          .map(
            c => s"""case ${c.conds.map(cond => printDML(cond)).mkString(",")} : ${printDML(c.expr)};"""
          )
          .mkString("\n")}
           |  ${defaultExpr.map(d => s" default : ${printDML(d)} ;").getOrElse("")}
           |end;
           |""".stripMargin
      }

      case ForCustomExpression(initExpr, termCondition, rhs) => {
        s"for(${printDML(initExpr)}, ${printDML(termCondition)}) : ${printDML(rhs)}"
      }

      case SimpleAssignCustomStatement(theVariable, theExpression) => {
        s"${printDML(theVariable)} = ${printDML(theExpression)};"
      }
      case VarAssignCustomStatement(theVariable,
                                    theFormat,
                                    theExpression) => {
        val lhs = {
          if (theFormat.isParameterized) {
            s"constant ${printDML(theFormat)} ${printDML(theVariable)} parameter"
          } else {
            s"let ${printDML(theFormat)} ${printDML(theVariable)}"
          }
        }
        val rhs = {
          if (theExpression.isEmpty) ";"
          else s" = ${printDML(theExpression.get)};"
        }
        s"$lhs$rhs"
      }
      case UserDefVarAssignCustomStatement(theVariable,
                                           theFormat,
                                           theExpression) => {
        if (theExpression.isEmpty) s"let ${printDML(theFormat)} ${printDML(theVariable)};"
        else s"let ${printDML(theFormat)} ${printDML(theVariable)} = ${printDML(theExpression.get)};"
      }
      case RecordFieldAssignCustomStatement(theVariable, theExpression) => {
        s"${printDML(theVariable)} = ${printDML(theExpression)};"
      }
      case RecordAssignCustomExpressionStatement(theVariable, theStatement) => {
        // The inner statement is printed with semicolons off, so this case supplies the only
        // semicolon after it.
        s"${printDML(theVariable)} = ${printDML(theStatement, false)};"
      }
      case SimpleAssignCustomExpressionStatement(theVariable, theStatement) => {
        s"${printDML(theVariable)} = ${printDML(theStatement, false)};"
      }
      case ArrayTypeAssignCustomStatement(arrayVariable, theExpression) => {
        s"${printDML(arrayVariable)} = ${printDML(theExpression)};"
      }
      // begin and end are written only when the body holds more than one statement; otherwise
      // those lines are left empty. The body statements get this call's semicolon setting.
      case IfStatement(condition, ifBody) => {
        s"""if (${printDML(condition)})
           |${if (ifBody.length > 1) "begin" else ""}
           |  ${ifBody.map(s => printDML(s, addSemiColonForExprStmts)).mkString("\n")}
           |${if (ifBody.length > 1) "end" else ""}
           |""".stripMargin
      }
      case IfElseStatement(condition, ifBody, elBody) =>
        s"""if (${printDML(condition)})
           |${if (ifBody.length > 1) "begin" else ""}
           |  ${ifBody.map(s => printDML(s, addSemiColonForExprStmts)).mkString("\n")}
           |${if (ifBody.length > 1) "end" else ""}
           |else
           |${if (elBody.length > 1) "begin" else ""}
           |  ${elBody.map(s => printDML(s, addSemiColonForExprStmts)).mkString("\n")}
           |${if (elBody.length > 1) "end" else ""}
           |""".stripMargin

      // Rows are printed with the one-argument overload, so their expression statements always end
      // in a semicolon.
      case MultiStatement(rows) => {
        s"""begin
           |  ${rows.map(r => printDML(r)).mkString("\n")}
           |end""".stripMargin
      }

      // Wrapping the body in CustomBody gives it the begin ... end; form. With an initial value
      // the loop variable is declared inline, as for(let i = 0, cond).
      case ForCustomMultiStatement(initExpr,
                                   termCondition,
                                   _,
                                   body,
                                   loopVarInitValue) => {
        if (loopVarInitValue.isDefined)
          s"""
             |for(let ${printDML(initExpr)} = ${printDML(loopVarInitValue.get)}, ${printDML(termCondition)})
             |${printDML(CustomBody(body))}
             |""".stripMargin
        else
          s"""
             |for(${printDML(initExpr)}, ${printDML(termCondition)})
             |${printDML(CustomBody(body))}
             |""".stripMargin
      }
      case WhileCustomMultiStatement(termCondition, body) =>
        s"""
           |while(${printDML(termCondition)})
           |${printDML(CustomBody(body))}
           |""".stripMargin

      case ExpressionStatement(expression) => {
        s"${printDML(expression)}${if (addSemiColonForExprStmts) ";" else ""}"
      }
      case SwitchCaseStatement(switchCondition,
                               caseStatements,
                               defaultStatement) => {
        s"""
           |switch (${printDML(switchCondition)})
           | ${caseStatements
          .map(
            cs => s"""case ${cs.caseConditions.map(c => printDML(c)).mkString(",")} : \n ${printDML(cs.caseStatement)}"""
          )
          .mkString("\n")}
           | ${defaultStatement.map(cs => s"default : ${printDML(cs)}").getOrElse("")}
           |end
           |""".stripMargin
      }
      // Integer.MAX_VALUE stands for no priority and prints an empty slot, giving out :: expr; any
      // other value goes between the colons, as out :1: expr;.
      case OutAssignCustomStatement(theVariable, theExpression, priority) => {
        val priorityStr = if (priority == Integer.MAX_VALUE) "" else priority.toString
        s"""${theVariable.name} :$priorityStr: ${printDML(theExpression)};"""
      }
      // Only matches when the fourth field is None; a port assignment with a value there falls to
      // the default case.
      case PortAssignCustomStatement(theVariable,
                                     theExpression,
                                     priority,
                                     None) => {
        val priorityStr = if (priority == Integer.MAX_VALUE) "" else priority.toString
        s"""${printDML(theVariable)} :$priorityStr: ${printDML(theExpression)};"""
      }
      case FunctionStatement(name, origName, arguments) => {
        // Printed by reusing the FunctionCustomExpression case, so vector-key arguments get the
        // same brace handling, and the semicolon follows this call's setting.
        s"${printDML(FunctionCustomExpression(name, origName, arguments))}${if (addSemiColonForExprStmts) ";" else ""}"
      }
      // Written without stripMargin, so the lines carry no added indentation and the block ends in
      // "end;" and a newline.
      case CustomBody(rows) => {
        s"""begin
${rows.map(r => printDML(r)).mkString("\n")}
end;
"""
      }

      case ExitStatement(blockName) => {
        s"exit ${blockName} ;"
      }
      case BlockStatement(blockName, rows) => {
        s"""begin block $blockName
           |${rows.map(s => printDML(s)).mkString("\n")}
           |end block $blockName
           |""".stripMargin
      }

      case CustomFunctionDefinition(outType: Option[CustomAST],
                                    outPort: String,
                                    functionName: String,
                                    args: Seq[CustomAST],
                                    body: CustomBody) => {
        // Arguments that are schema rows without an expression print as "type name" without the
        // row's usual semicolon. The trim drops the leading space when there is no output type.
        s"${outType.map(printDML(_)).getOrElse("")} $outPort :: $functionName${args.map { case CustomSchemaRow(t, n, None) => s"${printDML(t)} $n"; case a => printDML(a) }.mkString("(", ",", ") =\n")}${printDML(body)}".trim
      }

      case CustomIncludeDefinition(filePath) => {
        s"""include "$filePath";"""
      }

      case CustomTypeDefinition(typeName, body) => {
        if (body.nonEmpty) {
          val bodyStr = {
            // A single row with a blank variable name makes the type an alias of that row's type,
            // so type id = string ; is printed. The head is cast to CustomSchemaRow, so a
            // one-element body is expected to be a schema row.
            if (body.length == 1 && body.head.asInstanceOf[CustomSchemaRow].theVariable.isBlank) {
              s"${printDML(body.head.asInstanceOf[CustomSchemaRow].theType)}"
            } else {
              s"""record
               |  ${body.map(r => printDML(r)).mkString("\t\n")}
               |end""".stripMargin
            }
          }
          // An empty body prints nothing at all, not an empty record.
          s"type $typeName = $bodyStr ;"
        } else {
          ""
        }
      }

      // The options are tried in order stmt, then usrStmt, then smplStmt, and the first one
      // present is printed; smplStmt.get is read when the other two are empty.
      case CustomAssignStatement(stmt, usrStmt, smplStmt) => {
        if (stmt.nonEmpty) {
          printDML(stmt.get)
        } else if (usrStmt.nonEmpty) {
          printDML(usrStmt.get)
        } else {
          printDML(smplStmt.get)
        }
      }

      case CustomPackageDefinition(packageName) => s"package $packageName;"

      case CustomTransform(defs) => {
        defs.map(printDML(_)).mkString("\n")
      }
      case ArrayColumnHigherFunctionExpression(inputExpr,
                                               outputExpr,
                                               functionName,
                                               loopVarName) => {
        s"""$functionName(${printDML(inputExpr)}, $loopVarName , ${printDML(outputExpr)} )""".stripMargin
      }
      // Nodes with no case print as an inline comment naming the node, so output is still produced
      // instead of an exception.
      case _ => s"/*!! Add support for pretty printing $ast !!*/"
    }
  }

  /**
   * Turns semicolons on and uses vector keys, the defaults that every child reached through this
   * overload is printed with.
   */
  def printDML(ast: CustomAST): String = {
    printDML(ast, true)
  }

  /** An operand that is itself a binary operation is bracketed. */
  private def operand(term: CustomAST): String =
    // Only the immediate operand is checked, so a + (b * c) keeps its inner grouping while
    // literals and names stay unbracketed.
    term match { case b: BinOpCustomExpression => s"(${printDML(b)})"; case t => printDML(t) }

  /**
   * The pattern matches two backslash characters and the replacement is one literal backslash, so
   * each doubled backslash in the input becomes a single one.
   */
  private def clean(str: String): String = str.replaceAll("""\\\\""", """\\""")
}
