/*
 * Rewrites date and time function calls in the expression tree into Spark SQL function calls,
 * working on each node as it is left after its children. A FunctionCustomExpression is matched by
 * name, ignoring case except for DateTimeParse, and a new call node is built from its arguments.
 * Unit-based additions, differences, formats and trims go through the DateTimeUtils helpers, and
 * unit words are looked up in unitKeyWords. Any node that is not a recognised call is returned
 * unchanged, and no state is kept between calls.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._
import io.prophecy.alteryx.language.optimisations.DateTimeUtils.SparkTimeUnit._
import io.prophecy.alteryx.language.optimisations.DateTimeUtils._
object DateTimeFunctions extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      case FunctionCustomExpression(name, _, args) =>
        name match {
          case name if name.equalsIgnoreCase("DateTimeAdd") =>
            // The second argument is the amount to add, so fewer than two arguments throws here.
            val amountAdd = args.tail.head
            // if we cannot get the denomination from the data, then use DAY
            val denominationOpt = args.last match {
              case SimpleCustomExpression(Some(StringLiteralCustomTerm(result)), None) =>
                Some(result)
              case _ => None
            }
            denominationOpt match {
              case Some(denominationToAdd) =>
                // The keyword is lower-cased before the lookup, so any capitalisation of a known
                // unit matches, and an unknown word falls back to DAY as well.
                val unit = unitKeyWords.getOrElse(denominationToAdd.toLowerCase, DAY)
                toSparkCustomExpression(args.head, amountAdd, unit)
              case None => toSparkCustomExpression(args.head, amountAdd, DAY)
            }
          case name if name.equalsIgnoreCase("date_add") =>
            val firstArg = args.head
            // The amount is wrapped in an integer cast, while the first argument and any arguments
            // after the second pass through untouched.
            val secondArg = TypeCastCustomExpression(
              NumberFormat(Some(4), None, None, "integer"),
              args.tail.head
            )
            val remaining = args.tail.tail
            FunctionCustomExpression("date_add", Seq(firstArg, secondArg) ++ remaining)

          case name if name.equalsIgnoreCase("DateTimeFormat") =>
            val format =
              // The format must be a plain string literal: any other last argument fails the cast
              // or the get and throws instead of leaving the call unchanged.
              args.last.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
            sparkDateFormat(format, args.head)
          case name if name.equalsIgnoreCase("DateTimeDay") =>
            FunctionCustomExpression("day", args)
          case name if name.equalsIgnoreCase("DateTimeDiff") =>
            val arg1 = args.head
            val arg2 = args.tail.head
            val alteryxUnit =
              args.last.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
            // As in DateTimeAdd, an unknown unit word is treated as DAY. Unlike DateTimeAdd, a
            // unit that is not a string literal throws.
            val unit = unitKeyWords.getOrElse(alteryxUnit.toLowerCase, DAY)
            dateDiffExpression(arg1, arg2, unit)
          case name if name.equalsIgnoreCase("DateTimeFirstOfMonth") =>
            // The call's arguments are dropped, and the result is always the current timestamp
            // truncated to its month.
            FunctionCustomExpression(
              "date_trunc",
              List(
                SimpleCustomExpression(lit = Some(StringLiteralCustomTerm("month"))),
                FunctionCustomExpression("current_timestamp", Nil)
              )
            )
          case name if name.equalsIgnoreCase("DateTimeHour") =>
            FunctionCustomExpression("hour", args)
          case name if name.equalsIgnoreCase("DateTimeLocal") =>
            FunctionCustomExpression("to_date", args)
          case name if name.equalsIgnoreCase("DateTimeLastOfMonth") =>
            // Arguments are ignored here too, so the result is the last day of the current month.
            FunctionCustomExpression("last_day", List(FunctionCustomExpression("current_timestamp", Nil)))
          case name if name.equalsIgnoreCase("DateTimeMinutes") =>
            FunctionCustomExpression("minute", args)
          case name if name.equalsIgnoreCase("DateTimeMonth") =>
            FunctionCustomExpression("month", args)
          case name if name.equalsIgnoreCase("DateTimeNow") =>
            FunctionCustomExpression("current_timestamp", Nil)
          case name if name.equalsIgnoreCase("DateTimeNowPrecise") =>
            FunctionCustomExpression("current_timestamp", Nil)
          case name if name.equalsIgnoreCase("DateTimeQuarter") =>
            FunctionCustomExpression("quarter", args)
          case name if name.equalsIgnoreCase("DateTimeSeconds") =>
            FunctionCustomExpression("second", args)
          case name if name.equalsIgnoreCase("DateTimeToday") =>
            FunctionCustomExpression("current_date", Nil)
          case name if name.equalsIgnoreCase("DateTimeToUTC") =>
            // The session's current time zone is appended as the zone argument for the UTC
            // conversion.
            FunctionCustomExpression("to_utc_timestamp", args :+ FunctionCustomExpression("current_timezone", Nil))
          case name if name.equalsIgnoreCase("DateTimeToLocal") =>
            // The first argument is parsed to a timestamp, shifted from UTC into the session zone,
            // then cut to a date. Any further arguments are dropped.
            FunctionCustomExpression(
              "to_date",
              List(
                FunctionCustomExpression(
                  "from_utc_timestamp",
                  List(
                    FunctionCustomExpression("to_timestamp", List(args.head)),
                    FunctionCustomExpression("current_timezone", Nil)
                  )
                )
              )
            )
          case name if name.equalsIgnoreCase("DateTimeTrim") => alteryxDateTrim(args.toList)
          case name if name.equalsIgnoreCase("DateTimeYear") => FunctionCustomExpression("year", args)
          // With any other argument count, to_char matches no case and is returned as it was.
          case name if name.equalsIgnoreCase("to_char") && args.size == 2 =>
            FunctionCustomExpression("date_format", args)
          case name if name.equalsIgnoreCase("ToDate") =>
            FunctionCustomExpression("to_date", args)
          case name if name.equalsIgnoreCase("ToDateTime") =>
            FunctionCustomExpression("to_timestamp", args)
          // Only an exact DateTimeParse in both name and origName is converted here.
          case name if name == "DateTimeParse" && ast.asInstanceOf[FunctionCustomExpression].origName == "DateTimeParse" =>
            val alteryxFormat =
              args.tail.head.asInstanceOf[SimpleCustomExpression].lit.get.asInstanceOf[StringLiteralCustomTerm].value
            val sparkFormat = sparkDateFormatSpecifier(alteryxFormat)
            // When the Spark pattern has no fractional seconds, every dot-and-digits run is
            // removed from the input first, so "12:30:45.123" becomes "12:30:45" and still fits
            // the pattern.
            val cleanedDateString = if (sparkFormat.contains(".S")) {
              args.head
            } else {
              FunctionCustomExpression(
                "regexp_replace",
                List(
                  args.head,
                  SimpleCustomExpression(lit = Some(StringLiteralCustomTerm("\\.\\d+"))),
                  SimpleCustomExpression(lit = Some(StringLiteralCustomTerm("")))
                )
              )
            }
            FunctionCustomExpression(
              "to_timestamp",
              List(
                cleanedDateString,
                SimpleCustomExpression(lit = Some(StringLiteralCustomTerm(sparkFormat)))
              )
            )
          case name if name.equalsIgnoreCase("DateTimeStart") =>
            FunctionCustomExpression("current_timestamp", Nil)

          // Unrecognised names, including a DateTimeParse whose name or origName is not exact,
          // keep the original node.
          case _ => ast
        }

      case _ => ast
    }

  /**
   * Only the post-visit hook is marked active for this pass.
   */
  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
