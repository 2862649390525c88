/*
 * Evaluates a boolean condition string against values in a mutable map. evaluateCondition wraps
 * the condition in a one-function transform, parses it with CustomCompiler, keeps the expression
 * assigned to out, and hands it to evaluate, which walks the tree. The same map holds the cached
 * expressions, keyed by transform text, and the variable values, keyed by name or by
 * variable.field, so values must be in it before a call. valueOf resolves a variable reference,
 * and each comparison turns the stored value into text before parsing or comparing it.
 */
package io.prophecy.libs.utils

import io.prophecy.abinitio.xfr.ast._
import io.prophecy.abinitio.xfr.parse.CustomCompiler

import scala.collection.mutable

object BooleanExpressionEvaluator {

  def evaluateCondition(condition: String,
                        cacheMap:  mutable.Map[String, Any]     ): Boolean = {

    // Wrap the condition in a minimal transform so the compiler can parse it
    val tempCode =
      s"""out :: func(in) =
         |begin
         |out :: $condition;
         |end;""".stripMargin
    // The full transform text is the cache key, so whitespace inside string literals stays
    // significant.
    val normalizedCode = tempCode

    // Only the first call for a given condition runs the compiler; later calls reuse the cached
    // expression from the same map.
    if (!cacheMap.contains(normalizedCode)) {
      val compiledAST = CustomCompiler(tempCode, Map.empty)
      compiledAST match {
        case Right(coreTransformRecord) =>
          val ast = coreTransformRecord
          ast match {
            // Accepts only a single function whose body is one assignment to out; any other parse
            // result throws.
            case CustomTransform(
                List(
                  CustomFunctionDefinition(
                    _,
                    _,
                    _,
                    _,
                    CustomBody(
                      List(OutAssignCustomStatement(SimpleVariableCustomTerm("out"), theExpression, _))
                    )
                  )
                )
                ) =>
              cacheMap.put(normalizedCode, theExpression)
              evaluate(theExpression, cacheMap)
            case _ => throw new Exception(s"$ast not supported")
          }
        case Left(errorDetails) =>
          throw new Exception(
            s"Error parsing \nERR::TRANSFORM: ${tempCode}\nERR::ERROR: ${errorDetails}"
          )
      }
    } else
      // The cast relies on this key having been filled by the branch above.
      evaluate(cacheMap(normalizedCode).asInstanceOf[CustomExpression], cacheMap)

  }

  private def valueOf(term1: CustomExpression, valueMap: mutable.Map[String, Any]): Any = term1 match {
    case SimpleCustomExpression(
        None,
        Some(ScopedVariableCustomTerm(SimpleVariableCustomTerm(variable), field))
        ) =>
      // A scoped reference such as in.amount is looked up under the key "in.amount".
      valueMap.getOrElse(s"$variable.$field", throw new Exception(s"$variable.$field not found in value map"))
    case SimpleCustomExpression(None, Some(SimpleVariableCustomTerm(name))) =>
      valueMap.getOrElse(name, throw new Exception(s"$name not found in value map"))
    case _ => throw new Exception(s"$term1 not found")
  }

  def evaluate(input: CustomExpression, valueMap: mutable.Map[String, Any]): Boolean = input match {
    // Both && and || short-circuit, so a missing variable on the right side throws only when the
    // left side does not decide the result.
    case BinOpCustomExpression("and" | "&&", term1, term2) =>
      evaluate(term1, valueMap) && evaluate(term2, valueMap)
    case BinOpCustomExpression("or" | "||", term1, term2) =>
      evaluate(term1, valueMap) || evaluate(term2, valueMap)
    case UnOpCustomExpression("!" | "not", term) => !evaluate(term, valueMap)
    // A negative number parses as a unary minus over the literal, so the minus is folded into it.
    case BinOpCustomExpression(op, term1, UnOpCustomExpression("-", SimpleCustomExpression(Some(lit), None))) =>
      // Other literal types under a unary minus throw a MatchError.
      val negated = lit match {
        case IntLiteralCustomTerm(v)    => IntLiteralCustomTerm(-v)
        case LongLiteralCustomTerm(v)   => LongLiteralCustomTerm(-v)
        case DoubleLiteralCustomTerm(v) => DoubleLiteralCustomTerm(-v)
      }
      evaluate(BinOpCustomExpression(op, term1, SimpleCustomExpression(Some(negated), None)), valueMap)
    // lit is a literal case class whose first element is its value. For in.amount > 10 with
    // "12.50" stored, BigDecimal 12.50 compared with 10 gives 1, so the result is true.
    case BinOpCustomExpression(op @ (">" | "<" | ">=" | "<="), term1, SimpleCustomExpression(Some(lit: Product), None)) =>
      // Numeric literals only; the stored value is compared as a number.
      val cmp = BigDecimal(valueOf(term1, valueMap).toString).compare(BigDecimal(lit.productElement(0).toString))
      op match {
        case ">"  => cmp > 0
        case "<"  => cmp < 0
        case ">=" => cmp >= 0
        // This default covers "<=".
        case _    => cmp <= 0
      }
    case BinOpCustomExpression(op @ ("==" | "!=" | "=!="), term1, term2) =>
      val refValue = valueOf(term1, valueMap)
      term2 match {
        case SimpleCustomExpression(Some(StringLiteralCustomTerm(value)), None) =>
          // Any operator other than "==", including "=!=", takes the not-equal branch.
          if (op == "==") refValue.toString == value else refValue.toString != value
        case SimpleCustomExpression(Some(IntLiteralCustomTerm(value)), None) =>
          // A stored value that does not parse as an Int throws a NumberFormatException. A literal
          // type not listed here throws a MatchError.
          if (op == "==") refValue.toString.toInt == value else refValue.toString.toInt != value
        case SimpleCustomExpression(Some(LongLiteralCustomTerm(value)), None) =>
          if (op == "==") refValue.toString.toLong == value else refValue.toString.toLong != value
        case SimpleCustomExpression(Some(DoubleLiteralCustomTerm(value)), None) =>
          if (op == "==") refValue.toString.toDouble == value else refValue.toString.toDouble != value
        case SimpleCustomExpression(Some(ByteLiteralCustomTerm(value)), None) =>
          if (op == "==") refValue.toString.toByte == value else refValue.toString.toByte != value
      }
    case _ => throw new Exception(s"$input not supported")
  }
}
