/*
 * These case classes are expression nodes of a transform syntax tree, and each one answers
 * collectTerms and collectFunctions by delegating to its child expressions, so one call on a root
 * gathers every variable term and function call below it. The GenericRowWithSchemaWrapper
 * companion rebuilds a record expression so that null fields get typed placeholders taken from a
 * record format, recursing into nested records. The FunctionCustomExpression companion stores a
 * Spark name chosen by source name and argument count, and keeps the source name as origName.
 */
package io.prophecy.abinitio.xfr.ast

import io.prophecy.abinitio.ScalaFunctions.updateAsInstanceOfForRecordFormat
import io.prophecy.abinitio.dml.AbInitioToSparkFunctionMapping

/**
 * Only the wrapped expression is traversed; name contributes no term.
 */
case class TupleCustomExpressionScala(name: String, expression: CustomExpression) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = expression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = expression.collectFunctions()
}

case class SlicedVectorCustomExpression(arrayName:       CustomExpression,
                                        startIndexExpression: CustomExpression,
                                        endIndexExpression:   Option[CustomExpression] = None
                                       ) extends CustomExpression {
  /**
   * A missing end index is not skipped: a null-literal expression is put in its place, and
   * whatever that expression collects is appended after the array and start-index results.
   */
  override def collectTerms(): List[VariableCustomTerm] = {
    arrayName.collectTerms() ++ startIndexExpression.collectTerms() ++ endIndexExpression
      .getOrElse(SimpleCustomExpression(Some(NullLiteralCustomTerm()), None))
      .collectTerms()
  }
  override def collectFunctions(): List[FunctionCustomExpression] = {
    arrayName.collectFunctions() ++ startIndexExpression
      .collectFunctions() ++ endIndexExpression
      .getOrElse(SimpleCustomExpression(Some(NullLiteralCustomTerm()), None))
      .collectFunctions()
  }
}

case class ForCustomExpressionWithStatement(initExpr:     CustomExpression,
                                            termCondition: CustomExpression,
                                            stmts:         Seq[CustomStatement],
                                            lastExpr:      CustomExpression,
                                            loopStep:      CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(1)), None),
                                            loopVarInitValue: CustomExpression = SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None)
                                           ) extends CustomExpression {
  /**
   * Only initExpr, termCondition, stmts and lastExpr are traversed, in that order; loopStep and
   * loopVarInitValue are left out of both collections.
   */
  override def collectTerms(): List[VariableCustomTerm] =
    initExpr.collectTerms() ++ termCondition.collectTerms() ++ stmts.flatMap(_.collectTerms()) ++ lastExpr.collectTerms()

  override def collectFunctions(): List[FunctionCustomExpression] =
    initExpr
      .collectFunctions() ++ termCondition.collectFunctions() ++ stmts.flatMap(_.collectFunctions()) ++ lastExpr
      .collectFunctions()
}

/**
 * Only input is traversed; index, fieldType and isLHS contribute nothing to collection.
 */
case class UDFArgRowIndexLookupCustomExpression(input:   CustomExpression,
                                                index:   Int,
                                                fieldType: Option[CustomDataFormat] = None,
                                                isLHS:   Boolean = false
                                               ) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = input.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    input.collectFunctions()
}

object GenericRowWithSchemaWrapper {

  // Replaces null entries of the record with typed defaults matching the record format
  def getInstanceForUDF(expression: RecordCustomExpression,
                        recordFormat: RecordFormat): GenericRowWithSchemaWrapper = {
    val newExpression = expression.rows
      .map(_.asInstanceOf[RecordExpression])
      .zip(recordFormat.rows)
      .map({
        // A row is rewritten only when it is non-null and its variable name equals the format
        // row's name; any other pairing falls through to the last case and is kept as is.
        case (x, row: CustomSchemaRow) if x != null && x.theVariable == row.theVariable =>
          (x.theExpression, row.theType) match {
            case (Some(a: RecordCustomExpression), b: RecordFormat) => // Nested record
              RecordExpression(row.theVariable, Some(getInstanceForUDF(a, b)))
            // A null cast to a record format is replaced only when the cast format equals the
            // row's format; the format's default (non-record fields null) is then recursed over so
            // nested nulls are typed too. With differing formats no later case matches, so the row
            // stays unchanged.
            case (Some(TypeCastCustomExpression(a: RecordFormat, SimpleCustomExpression(Some(NullLiteralCustomTerm()), None))), b: RecordFormat)
                if a == b =>
              RecordExpression(row.theVariable, Some(
                getInstanceForUDF(
                  a.getDefaultValueWithNonRecordAsNull().asInstanceOf[RecordCustomExpression],
                  a
                )
              ))
            // A bare null under a record format is treated like the typed-null case above, using
            // the row's own format.
            case (Some(SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)), b: RecordFormat) =>
              RecordExpression(row.theVariable, Some(
                getInstanceForUDF(
                  b.getDefaultValueWithNonRecordAsNull().asInstanceOf[RecordCustomExpression],
                  b
                )
              ))
            // For array formats the null stays null but gets an asInstanceOf suffix, its type text
            // built from the format by updateAsInstanceOfForRecordFormat.
            case (Some(SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)), b: ArrayFormat) =>
              RecordExpression(row.theVariable, Some(
                LookupCustomExpression(
                  SimpleCustomExpression(Some(NullLiteralCustomTerm()), None),
                  "asInstanceOf[" + updateAsInstanceOfForRecordFormat(b) + "]"
                )
              ))
            // The cast's own target type is ignored here; the suffix always comes from the row's
            // array format.
            case (Some(TypeCastCustomExpression(_, SimpleCustomExpression(Some(NullLiteralCustomTerm()), None))), b: ArrayFormat) =>
              RecordExpression(row.theVariable, Some(
                LookupCustomExpression(
                  SimpleCustomExpression(Some(NullLiteralCustomTerm()), None),
                  "asInstanceOf[" + updateAsInstanceOfForRecordFormat(b) + "]"
                )
              ))
            // Typed nulls under number or void formats get the same asInstanceOf suffix treatment
            // as arrays.
            case (Some(TypeCastCustomExpression(_, SimpleCustomExpression(Some(NullLiteralCustomTerm()), None))),
                  b @ (_: NumberFormat | _: VoidFormat)) =>
              RecordExpression(row.theVariable, Some(
                LookupCustomExpression(
                  SimpleCustomExpression(Some(NullLiteralCustomTerm()), None),
                  "asInstanceOf[" + updateAsInstanceOfForRecordFormat(b) + "]"
                )
              ))
            case (Some(SimpleCustomExpression(Some(NullLiteralCustomTerm()), None)),
              b @ (_: NumberFormat | _: VoidFormat)) =>
              RecordExpression(row.theVariable, Some(
                LookupCustomExpression(
                  SimpleCustomExpression(Some(NullLiteralCustomTerm()), None),
                  "asInstanceOf[" + updateAsInstanceOfForRecordFormat(b) + "]"
                )
              ))
            // Non-null values, and nulls under formats not matched above, pass through untouched.
            case _ => x
          }
        case (x, _) => x
      })
    // The rebuilt rows are wrapped together with the unchanged input format.
    GenericRowWithSchemaWrapper(
      RecordCustomExpression(
        newExpression
      ),
      recordFormat
    )
  }

}
case class GenericRowWithSchemaWrapper(expression: RecordCustomExpression, recordFormat: RecordFormat) extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] = expression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    expression.collectFunctions()
}

//Custom Expressions
case class FunctionCustomExpression(name: String, origName: String, arguments: Seq[CustomExpression])
    extends CustomExpression {
  /**
   * Matches the stored name, which the companion apply fills with the mapped Spark name, not with
   * origName.
   */
  def hasLookupName: Boolean = name match {
    case "lookup" | "lookup_next" | "lookup_count" | "lookup_match" | "lookup_row" | "lookup_row_reverse" |
        "lookup_last" | "lookup_nth" | "lookup_first" =>
      true
    case _ => false
  }
  override def collectTerms(): List[VariableCustomTerm] =
    arguments.flatMap(_.collectTerms()).toList
  /**
   * The call itself comes first, then nested calls depth-first in argument order: f(g(x), h())
   * yields f, g, h.
   */
  override def collectFunctions(): List[FunctionCustomExpression] =
    this :: arguments.flatMap(_.collectFunctions()).toList
}

object FunctionCustomExpression {
  def apply(name: String, arguments: Seq[CustomExpression]): FunctionCustomExpression =
    // The argument count goes to the mapping as well, so one source name can map to different
    // Spark names depending on how many arguments it is given.
    FunctionCustomExpression(AbInitioToSparkFunctionMapping.getSparkFunctionName(name, arguments.length), name, arguments)
}

/**
 * ffSchema is not part of collection; only the wrapped expression is walked.
 */
case class ReplaceNullColumnWithSchemaDefaultExpression(expression: CustomExpression, ffSchema: String)
    extends CustomExpression {
  override def collectTerms(): List[VariableCustomTerm] =
    expression.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] =
    expression.collectFunctions()
}

/**
 * theType is not traversed; results come from term1 alone.
 */
case class AsInstanceOfCustomExpression(theType: CustomDataFormat, term1: CustomExpression)
    extends CustomExpression {
  override def collectTerms():     List[VariableCustomTerm]        = term1.collectTerms()
  override def collectFunctions(): List[FunctionCustomExpression] = term1.collectFunctions()
}

/**
 * withoutParenthesis plays no part in collection; statements are walked in sequence order.
 */
case class MultiStatementExpressionBlock(rows: Seq[CustomStatement], withoutParenthesis : Boolean = false)
    extends CustomExpression {
  def collectTerms(): List[VariableCustomTerm] =
    rows.flatMap(_.collectTerms()).toList

  def collectFunctions(): List[FunctionCustomExpression] =
    rows.flatMap(_.collectFunctions()).toList
}
