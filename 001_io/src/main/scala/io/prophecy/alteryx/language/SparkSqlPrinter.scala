/*
 * Renders a CustomExpression tree as a Spark SQL expression string by recursing through apply.
 * Unary, binary and function expressions are wrapped in parentheses, so the tree's grouping
 * survives without precedence rules. Conditionals become CASE WHEN. Literals, column references
 * and cast target types go through private helpers, and any unmatched expression falls back to its
 * toString.
 */
package io.prophecy.alteryx.language

import io.prophecy.abinitio.xfr.ast._

object SparkSqlPrinter {

  def apply(customExpression: CustomExpression): String =
    customExpression match {
      case unOp: UnOpCustomExpression =>
        s"(${unOp.op}(${apply(unOp.term1)}))"

      case binOp: BinOpCustomExpression =>
        val term1String = apply(binOp.term1)
        val term2String = apply(binOp.term2)
        // Only the logical operators are rewritten to SQL keywords and any other operator text
        // passes through, so a && b prints as (a AND b).
        val op          = binOp.op match { case "&&" => "AND"; case "||" => "OR"; case o => o }
        s"(${term1String} ${op} ${term2String})"

      case functionCustomExpression @ FunctionCustomExpression(name, _, arguments) =>
        val argsSql    = arguments.map(apply)
        val argsString = argsSql.mkString(", ")
        s"(${name}(${argsString}))"

      case ifElseCustomExpression @ IfElseCustomExpression(condition, theIf, theElse) =>
        val ifString        = apply(theIf)
        val elseString      = apply(theElse)
        val conditionString = apply(condition)
        s"case when (${conditionString}) then (${ifString}) else (${elseString}) end"

      // A simple expression is printed here only when exactly one of lit and name is set; one with
      // both or neither reaches the final toString case.
      case simple: SimpleCustomExpression if simple.lit.isDefined && simple.name.isEmpty =>
        printLiterals(simple.lit.get)

      case simple: SimpleCustomExpression if simple.lit.isEmpty && simple.name.isDefined =>
        printVariables(simple.name.get)

      case typeCastCustomExpression: TypeCastCustomExpression =>
        val termString = apply(typeCastCustomExpression.term1)
        s"cast(${termString} as ${printCustomDataFormat(typeCastCustomExpression.theType)})"
      case x =>
        x.toString
    }

  private def printVariables(variable: VariableCustomTerm): String =
    variable match {
      case SimpleVariableCustomTerm(name) =>
        getRawColumnName(name)
      case GlobalVariableCustomTerm(name) =>
        // A global variable prints as a ${name} placeholder rather than as a column name.
        s"$${${name}}"
    }

  private def printLiterals(lit: LiteralCustomTerm): String =
    lit match {
      case IntLiteralCustomTerm(value)     => s"${value}"
      case LongLiteralCustomTerm(value)    => s"${value}"
      case FloatLiteralCustomTerm(value)   => s"${value}"
      case DoubleLiteralCustomTerm(value)  => s"${value}"
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled again; it's becomes 'it\'s'.
      case StringLiteralCustomTerm(value)  => s"'${value.replace("\\", "\\\\").replace("'", "\\'")}'"
      case BooleanLiteralCustomTerm(value) => s"${value}"
      case NullLiteralCustomTerm()         => s"NULL"
      case x                               => s"'${x.toString}'"
    }

  /**
   * Keeps only the text after the first dot and strips backticks, then re-adds backticks if a
   * space remains; t.`my col` becomes `my col`, and a.b.c becomes b.c.
   */
  private def getRawColumnName(inputString: String): String = {
    val justColName = if (inputString.contains(".")) {
      val indexOfDot = inputString.indexOf(".")
      val tableName  = inputString.substring(0, indexOfDot)
      // TODO: the table name is currently unused.
      val variableName = inputString.substring(indexOfDot + 1)
      variableName.replace("`", "")
    } else inputString.replace("`", "")

    if (justColName.contains(" ")) {
      s"`${justColName}`"
    } else justColName
  }

  private def printCustomDataFormat(customDataFormat: CustomDataFormat): String =
    customDataFormat match {
      // Only exact shapes map to numeric SQL types: a precision 4 integer or a precision 38
      // double, either with no scale and no delimiter. Other numbers, dates without the exact
      // timestamp pattern, and any other format cast to STRING.
      case numberFormat: NumberFormat
          if numberFormat.precision.contains(4) && numberFormat.scale.isEmpty &&
            numberFormat.delimiter.isEmpty && numberFormat.theType == "integer" =>
        s"INT"
      case numberFormat: NumberFormat
          if numberFormat.precision.contains(38) && numberFormat.scale.isEmpty &&
            numberFormat.delimiter.isEmpty && numberFormat.theType == "double" =>
        s"DOUBLE"
      case _: StringFormat =>
        s"STRING"
      case _: BooleanFormat =>
        s"BOOLEAN"
      case dateFormat: DateFormat if dateFormat.format.contains("yyyy-MM-dd HH:mm:ss.SSSS") =>
        s"TIMESTAMP"
      case _ =>
        s"STRING"
    }

}
