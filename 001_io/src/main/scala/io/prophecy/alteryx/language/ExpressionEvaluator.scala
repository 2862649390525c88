package io.prophecy.alteryx.language

import io.prophecy.abinitio.xfr.ast._

import scala.util.Random

/**
 * Folds a parsed expression tree into a single constant literal, then reads it back as text or as
 * a Boolean.
 */
object ExpressionEvaluator {
  /**
   * Non-value literal kinds such as null render as an empty string.
   */
  def getExpressionResult(parsedExpression: CustomExpression): String = {
    val term = evaluateToLiteral(parsedExpression)
    term match {
      case t: BooleanLiteralCustomTerm => t.value.toString
      case t: IntLiteralCustomTerm     => t.value.toString
      case t: LongLiteralCustomTerm    => t.value.toString
      case t: ByteLiteralCustomTerm    => t.value.toString
      case t: FloatLiteralCustomTerm   => t.value.toString
      case t: DoubleLiteralCustomTerm  => t.value.toString
      case t: StringLiteralCustomTerm  => t.value
      case _                           => ""
    }
  }

  /**
   * Truthiness rule: nonzero numbers and non-empty strings are true, and any other literal kind is
   * false.
   */
  def getBooleanExpressionResult(parsedExpression: CustomExpression): Boolean = {
    val term = evaluateToLiteral(parsedExpression)
    term match {
      case t: BooleanLiteralCustomTerm => t.value
      case t: IntLiteralCustomTerm     => t.value != 0
      case t: LongLiteralCustomTerm    => t.value != 0
      case t: ByteLiteralCustomTerm    => t.value != 0
      // NaN is unequal to 0, so a NaN result counts as true.
      case t: FloatLiteralCustomTerm   => t.value != 0
      case t: DoubleLiteralCustomTerm  => t.value != 0
      case t: StringLiteralCustomTerm  => t.value.nonEmpty
      case _                           => false
    }
  }

  /**
   * Evaluation is bottom-up with no short-circuit: both operands of every operator and all
   * function arguments are evaluated first, so a rand() on the unused side of && still runs.
   */
  private def evaluateToLiteral(parsedExpression: CustomExpression): LiteralCustomTerm =
    parsedExpression match {
      case BinOpCustomExpression(op, term1, term2) => evaluateBinOp(op, evaluateToLiteral(term1), evaluateToLiteral(term2))

      case FunctionCustomExpression(name, _, args) => evaluateFunc(name, args.map(evaluateToLiteral))

      // A term without a literal evaluates as Int 0, which reads as "0" and as false.
      case SimpleCustomExpression(lit, _) => if(lit.isDefined) lit.get else IntLiteralCustomTerm(0) // TODO: Add case for Relative field Literals
    }

  private def evaluateBinOp(op: String, lhs: LiteralCustomTerm, rhs: LiteralCustomTerm): LiteralCustomTerm = {
    // Values are taken from the cast pair, so both share castLhs's type and each branch's
    // asInstanceOf matches; castRhs is never matched separately.
    val (castLhs, castRhs) = castToCommonDatatype(lhs, rhs)
    val lhsValue = extractValue(castLhs)
    val rhsValue = extractValue(castRhs)
    op match {
      case "*" =>
        castLhs match {
          // Strings support only + (concatenation), comparisons and logic. *, -, / and ^ give an
          // empty string.
          case _: StringLiteralCustomTerm  => StringLiteralCustomTerm("")
          case _: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Double] * rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => FloatLiteralCustomTerm(lhsValue.asInstanceOf[Float] * rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => LongLiteralCustomTerm(lhsValue.asInstanceOf[Long] * rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => IntLiteralCustomTerm(lhsValue.asInstanceOf[Int] * rhsValue.asInstanceOf[Int])
          // Byte arithmetic runs in Int and is then truncated by toByte, so 100 * 2 gives -56. Int
          // and Long results wrap on overflow without error.
          case _: ByteLiteralCustomTerm    => ByteLiteralCustomTerm((lhsValue.asInstanceOf[Byte] * rhsValue.asInstanceOf[Byte]).toByte)
          // On Booleans, * acts as AND, + as OR and - as XOR.
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] && rhsValue.asInstanceOf[Boolean])
        }

      case "+" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => StringLiteralCustomTerm(lhsValue.asInstanceOf[String] + rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Double] + rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => FloatLiteralCustomTerm(lhsValue.asInstanceOf[Float] + rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => LongLiteralCustomTerm(lhsValue.asInstanceOf[Long] + rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => IntLiteralCustomTerm(lhsValue.asInstanceOf[Int] + rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => ByteLiteralCustomTerm((lhsValue.asInstanceOf[Byte] + rhsValue.asInstanceOf[Byte]).toByte)
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] || rhsValue.asInstanceOf[Boolean])
        }

      case "-" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => StringLiteralCustomTerm("")
          case _: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Double] - rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => FloatLiteralCustomTerm(lhsValue.asInstanceOf[Float] - rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => LongLiteralCustomTerm(lhsValue.asInstanceOf[Long] - rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => IntLiteralCustomTerm(lhsValue.asInstanceOf[Int] - rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => ByteLiteralCustomTerm((lhsValue.asInstanceOf[Byte] - rhsValue.asInstanceOf[Byte]).toByte)
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] ^ rhsValue.asInstanceOf[Boolean])
        }

      // Numeric division always yields a Double, so 7 / 2 gives 3.5, not 3. Dividing by zero gives
      // Infinity or NaN rather than throwing.
      case "/" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => StringLiteralCustomTerm("")
          case _: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Double] / rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Float].toDouble / rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Long].toDouble / rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Int].toDouble / rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => DoubleLiteralCustomTerm(lhsValue.asInstanceOf[Byte].toDouble / rhsValue.asInstanceOf[Byte])
          // Division and power on Booleans always give false.
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(false)
        }

      case "<" =>
        castLhs match {
          // String ordering compares character codes, so "10" < "9" is true and "Z" < "a" is true.
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] < rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] < rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] < rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] < rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] < rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] < rhsValue.asInstanceOf[Byte])
          // Booleans order false before true, so false < true is true.
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] < rhsValue.asInstanceOf[Boolean])
        }

      case ">" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] > rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] > rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] > rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] > rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] > rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] > rhsValue.asInstanceOf[Byte])
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] > rhsValue.asInstanceOf[Boolean])
        }

      // Here "^" is power, not xor. Integer operands still give a Double: 2 ^ 10 gives 1024.0, and
      // a negative base with a fractional exponent gives NaN.
      case "^" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => StringLiteralCustomTerm("")
          case _: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(math.pow(lhsValue.asInstanceOf[Double], rhsValue.asInstanceOf[Double]))
          case _: FloatLiteralCustomTerm   => DoubleLiteralCustomTerm(math.pow(lhsValue.asInstanceOf[Float], rhsValue.asInstanceOf[Float]))
          case _: LongLiteralCustomTerm    => DoubleLiteralCustomTerm(math.pow(lhsValue.asInstanceOf[Long], rhsValue.asInstanceOf[Long]))
          case _: IntLiteralCustomTerm     => DoubleLiteralCustomTerm(math.pow(lhsValue.asInstanceOf[Int], rhsValue.asInstanceOf[Int]))
          case _: ByteLiteralCustomTerm    => DoubleLiteralCustomTerm(math.pow(lhsValue.asInstanceOf[Byte], rhsValue.asInstanceOf[Byte]))
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(false)
        }

      case "!=" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] != rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] != rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] != rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] != rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] != rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] != rhsValue.asInstanceOf[Byte])
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] != rhsValue.asInstanceOf[Boolean])
        }

      // For non-Boolean types the result stays in the operand type as 1 or 0 rather than becoming
      // Boolean. Strings give the texts "1" and "0".
      case "&&" =>
        castLhs match {
          case _: StringLiteralCustomTerm => StringLiteralCustomTerm(if (lhsValue.asInstanceOf[String].nonEmpty && rhsValue.asInstanceOf[String].nonEmpty) "1" else "0")
          case _: DoubleLiteralCustomTerm => DoubleLiteralCustomTerm(if (lhsValue.asInstanceOf[Double] != 0 && rhsValue.asInstanceOf[Double] != 0) 1.0 else 0.0)
          case _: FloatLiteralCustomTerm => FloatLiteralCustomTerm(if (lhsValue.asInstanceOf[Float] != 0 && rhsValue.asInstanceOf[Float] != 0) 1.0f else 0.0f)
          case _: LongLiteralCustomTerm => LongLiteralCustomTerm(if (lhsValue.asInstanceOf[Long] != 0 && rhsValue.asInstanceOf[Long] != 0) 1L else 0L)
          case _: IntLiteralCustomTerm => IntLiteralCustomTerm(if (lhsValue.asInstanceOf[Int] != 0 && rhsValue.asInstanceOf[Int] != 0) 1 else 0)
          case _: ByteLiteralCustomTerm => ByteLiteralCustomTerm(if (lhsValue.asInstanceOf[Byte] != 0 && rhsValue.asInstanceOf[Byte] != 0) 1 else 0)
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] && rhsValue.asInstanceOf[Boolean])
        }

      case "<=" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] <= rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] <= rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] <= rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] <= rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] <= rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] <= rhsValue.asInstanceOf[Byte])
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] <= rhsValue.asInstanceOf[Boolean])
        }

      case "==" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] == rhsValue.asInstanceOf[String])
          // For Double and Float, NaN is unequal to everything, including NaN.
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] == rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] == rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] == rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] == rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] == rhsValue.asInstanceOf[Byte])
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] == rhsValue.asInstanceOf[Boolean])
        }

      case ">=" =>
        castLhs match {
          case _: StringLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[String] >= rhsValue.asInstanceOf[String])
          case _: DoubleLiteralCustomTerm  => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Double] >= rhsValue.asInstanceOf[Double])
          case _: FloatLiteralCustomTerm   => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Float] >= rhsValue.asInstanceOf[Float])
          case _: LongLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Long] >= rhsValue.asInstanceOf[Long])
          case _: IntLiteralCustomTerm     => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Int] >= rhsValue.asInstanceOf[Int])
          case _: ByteLiteralCustomTerm    => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Byte] >= rhsValue.asInstanceOf[Byte])
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] >= rhsValue.asInstanceOf[Boolean])
        }

      // Mirrors && above: 0 only when both sides are zero or empty, else 1 in the operand type.
      // Strings give "0" or "1".
      case "||" =>
        castLhs match {
          case _: StringLiteralCustomTerm => StringLiteralCustomTerm(if (lhsValue.asInstanceOf[String].isEmpty && rhsValue.asInstanceOf[String].isEmpty) "0" else "1")
          case _: DoubleLiteralCustomTerm => DoubleLiteralCustomTerm(if (lhsValue.asInstanceOf[Double] == 0 && rhsValue.asInstanceOf[Double] == 0) 0.0 else 1.0)
          case _: FloatLiteralCustomTerm => FloatLiteralCustomTerm(if (lhsValue.asInstanceOf[Float] == 0 && rhsValue.asInstanceOf[Float] == 0) 0.0f else 1.0f)
          case _: LongLiteralCustomTerm => LongLiteralCustomTerm(if (lhsValue.asInstanceOf[Long] == 0 && rhsValue.asInstanceOf[Long] == 0) 0L else 1L)
          case _: IntLiteralCustomTerm => IntLiteralCustomTerm(if (lhsValue.asInstanceOf[Int] == 0 && rhsValue.asInstanceOf[Int] == 0) 0 else 1)
          case _: ByteLiteralCustomTerm => ByteLiteralCustomTerm(if (lhsValue.asInstanceOf[Byte] == 0 && rhsValue.asInstanceOf[Byte] == 0) 0 else 1)
          case _: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean] || rhsValue.asInstanceOf[Boolean])
        }
    }
  }

  /**
   * The returned pair always holds two literals of the same one of the seven value kinds. Null,
   * None, conditional-null and expression literals extract as false, so they join as Boolean or
   * make the cast fail. For example, Int 5 against a null literal casts false to Int, which
   * throws, so the pair becomes "5" and "false".
   */
  private def castToCommonDatatype(
    lhs: LiteralCustomTerm,
    rhs: LiteralCustomTerm
  ): (LiteralCustomTerm, LiteralCustomTerm) = {

    val lhsValue = extractValue(lhs)
    val rhsValue = extractValue(rhs)

    // Widest type wins: String, then Double, Float, Long, Int, Byte, else Boolean; a failed cast falls back to String
    try {
      lhsValue match {
        case _: String =>
          (StringLiteralCustomTerm(lhsValue.toString), StringLiteralCustomTerm(rhsValue.toString))
        case _: Any =>
          rhsValue match {
            case _: String =>
              (StringLiteralCustomTerm(lhsValue.toString), StringLiteralCustomTerm(rhsValue.toString))
            case _: Any =>
              lhsValue match {
                case _: Double =>
                  (DoubleLiteralCustomTerm(lhsValue.toString.toDouble), DoubleLiteralCustomTerm(rhsValue.toString.toDouble))
                case _: Any =>
                  rhsValue match {
                    case _: Double =>
                      (DoubleLiteralCustomTerm(lhsValue.toString.toDouble), DoubleLiteralCustomTerm(rhsValue.toString.toDouble))
                    case _: Any =>
                      lhsValue match {
                        case _: Float =>
                          (FloatLiteralCustomTerm(lhsValue.toString.toFloat), FloatLiteralCustomTerm(rhsValue.toString.toFloat))
                        case _: Any =>
                          rhsValue match {
                            case _: Float =>
                              (FloatLiteralCustomTerm(lhsValue.toString.toFloat), FloatLiteralCustomTerm(rhsValue.toString.toFloat))
                            case _: Any =>
                              lhsValue match {
                                case _: Long =>
                                  (LongLiteralCustomTerm(lhsValue.toString.toLong), LongLiteralCustomTerm(rhsValue.toString.toLong))
                                case _: Any =>
                                  rhsValue match {
                                    case _: Long =>
                                      (LongLiteralCustomTerm(lhsValue.toString.toLong), LongLiteralCustomTerm(rhsValue.toString.toLong))
                                    case _: Any =>
                                      lhsValue match {
                                        case _: Int =>
                                          (IntLiteralCustomTerm(lhsValue.toString.toInt), IntLiteralCustomTerm(rhsValue.toString.toInt))
                                        case _: Any =>
                                          rhsValue match {
                                            case _: Int =>
                                              (IntLiteralCustomTerm(lhsValue.toString.toInt), IntLiteralCustomTerm(rhsValue.toString.toInt))
                                            case _: Any =>
                                              lhsValue match {
                                                case _: Byte =>
                                                  (ByteLiteralCustomTerm(lhsValue.asInstanceOf[Byte]), ByteLiteralCustomTerm(rhsValue.asInstanceOf[Byte]))
                                                case _: Any =>
                                                  rhsValue match {
                                                    case _: Byte =>
                                                      (ByteLiteralCustomTerm(lhsValue.asInstanceOf[Byte]), ByteLiteralCustomTerm(rhsValue.asInstanceOf[Byte]))
                                                    // Reached only when neither side is a String or a
                                                    // numeric type. Anything that is not Boolean throws
                                                    // here and falls to the catch.
                                                    case _: Any =>
                                                      (BooleanLiteralCustomTerm(lhsValue.asInstanceOf[Boolean]), BooleanLiteralCustomTerm(rhsValue.asInstanceOf[Boolean]))
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }
      }
    } catch {
      // Any cast failure turns both sides into their toString text, so the operator then follows
      // the String rules (concatenation, lexicographic comparison, or the empty-string result).
      case _: Throwable => (StringLiteralCustomTerm(lhsValue.toString), StringLiteralCustomTerm(rhsValue.toString))
    }
  }

  /**
   * Returns the boxed primitive. Every non-value literal kind maps to false, which makes it act as
   * Boolean false in operators and functions.
   */
  private def extractValue(lit: LiteralCustomTerm): Any =
    lit match {
      case literal: StringLiteralCustomTerm           => literal.value
      case literal: DoubleLiteralCustomTerm           => literal.value
      case literal: FloatLiteralCustomTerm            => literal.value
      case literal: IntLiteralCustomTerm              => literal.value
      case literal: LongLiteralCustomTerm             => literal.value
      case literal: ByteLiteralCustomTerm             => literal.value
      case literal: BooleanLiteralCustomTerm          => literal.value
      case _: NoneLiteralCustomTerm                   => false // TODO: Handle None
      case _: NullLiteralCustomTerm                   => false
      case _: ConditionalNullLiteralCustomTerm        => false
      case _: ExpressionLiteralCustomTerm             => false
    }

  /**
   * The name is matched case-insensitively. An unknown name throws MatchError, and head or an
   * index on too few arguments throws instead of returning a default.
   */
  private def evaluateFunc(name: String, args: Seq[LiteralCustomTerm]): LiteralCustomTerm = {
    val argValues = args.map(extractValue)
    // TODO: Check if below throws error for incorrect datatypes, handle if yes
    name.toLowerCase match {
      case "tostring" => StringLiteralCustomTerm(argValues.head.toString)
      // Null literal kinds extract as false, not null, so the literal kind is checked as well as
      // the extracted value.
      case "isnull" => BooleanLiteralCustomTerm(args.head.isInstanceOf[NullLiteralCustomTerm] || argValues.head == null) //Checks if the input value is NULL. If it is NULL, the function returns TRUE. If the input value is not NULL, the function returns FALSE.
      case "isnotnull" => BooleanLiteralCustomTerm(!args.head.isInstanceOf[NullLiteralCustomTerm] && argValues.head != null) //Checks if the input value is not NULL. If it is not NULL, the function returns TRUE. If the input value is NULL, the function
      //returns FALSE.
      case "abs" => DoubleLiteralCustomTerm(math.abs(argValues.head.toString.toDouble)) //Absolute value of a number.
      case "cos" => DoubleLiteralCustomTerm(math.cos(argValues.head.toString.toDouble)) //Results in the cosine of a numeric value expressed in radians
      case "exp" => DoubleLiteralCustomTerm(math.exp(argValues.head.toString.toDouble)) //Result is the mathematical constant e to the power of a value argument.
      // max and min throw on an empty argument list.
      case "max" => DoubleLiteralCustomTerm(argValues.map(_.toString.toDouble).max) //Use the MAX function when you need to return the maximum value across a set of expressions. For example,
      //Max(x,y) returns the greater of the two values: x or y.
      case "min" => DoubleLiteralCustomTerm(argValues.map(_.toString.toDouble).min) //Use the MIN function when you need to return the minimum value across a set of expressions. For example,
      //Min(2, 7, 9, 18) returns 2.
      case "mod" => // Result is the remainder of a division operation on two numeric values.
        val x = argValues(0).toString.toDouble
        val y = argValues(1).toString.toDouble
        // Double % keeps the sign of the dividend, so Mod(-7, 3) gives -1.0. Mod by zero gives
        // NaN.
        DoubleLiteralCustomTerm(x % y)
      case "pow" => // number raised to the power of another value. For example, Pow(x,y) is x to the yth power.
        val base = argValues(0).toString.toDouble
        val exponent = argValues(1).toString.toDouble
        DoubleLiteralCustomTerm(math.pow(base, exponent))
      case "sin" => // Result is the sine of a numeric value expressed in radians.
        DoubleLiteralCustomTerm(math.sin(argValues.head.toString.toDouble))
      case "tan" => // Result is the tangent of a number.
        DoubleLiteralCustomTerm(math.tan(argValues.head.toString.toDouble))
      case "acos" => // Result is the arccosine of a numeric value, expressed in radians. Arccosine(value) returns the angle whose cosine is value.
        DoubleLiteralCustomTerm(math.acos(argValues.head.toString.toDouble))
      case "asin" => // Result is the arcsine of a value expressed in radians.
        DoubleLiteralCustomTerm(math.asin(argValues.head.toString.toDouble))
      case "atan" => // ArcTangent(value) returns the angle whose tangent is value.
        DoubleLiteralCustomTerm(math.atan(argValues.head.toString.toDouble))
      case "cosh" => // Result is the hyperbolic cosine of a numeric value expressed in radians.
        DoubleLiteralCustomTerm(math.cosh(argValues.head.toString.toDouble))
      case "rand" => // Rand() returns a random number between 0.0 and 1.0 (but excluding 1.0).
        // Ignores any arguments and gives a new value on every call, so results are not
        // repeatable.
        DoubleLiteralCustomTerm(Random.nextDouble())
      case "sinh" => // Result is the hyperbolic sine of a value as expressed in radians.
        DoubleLiteralCustomTerm(math.sinh(argValues.head.toString.toDouble))
      case "sqrt" => // Result is the square root of a number.
        DoubleLiteralCustomTerm(math.sqrt(argValues.head.toString.toDouble))
      case "tanh" => // Result is the hyperbolic tangent of a value, in radians.
        DoubleLiteralCustomTerm(math.tanh(argValues.head.toString.toDouble))
      case "atan2" => // ArcTangent2(x,y) computes the angle from the X axis to a point (x,y).
        // The first argument is y and the second x, matching math.atan2's order.
        val y = argValues(0).toString.toDouble
        val x = argValues(1).toString.toDouble
        DoubleLiteralCustomTerm(math.atan2(y, x))
      case "charfromint" => // A string containing one character, whose Unicode code point is the integer i.
        // toChar keeps only the low 16 bits: 65 gives "A", but a code point above 0xFFFF does not
        // survive.
        StringLiteralCustomTerm(argValues.head.asInstanceOf[Int].toChar.toString)
      // Works on the toString of any value, so the Int 65 becomes "65" and gives 54, the code of
      // '6'. An empty string throws.
      case "chartoint" => // Code point of the first character of s. The function is the inverse of CharFromInt and
        // CharToIntCode(CharFromInt(i))=i.
        IntLiteralCustomTerm(argValues.head.toString.head)
      case "hextonumber" => // For example, HEXTONUMBER("18") returns 24 and HEXTONUMBER("a")returns 10.
        // Throws NumberFormatException on non-hex text or values beyond Int range such as
        // "80000000". A leading minus is accepted: "-a" gives -10.
        IntLiteralCustomTerm(Integer.parseInt(argValues.head.toString, 16))
      case "inttobin" => // IntToBin(i) is a string with i’s binary (that is, base two) representation. For example, IntToBin(6) is ‘110’.
        // Negative values print as unsigned 32-bit, so -1 gives thirty-two 1s.
        StringLiteralCustomTerm(Integer.toBinaryString(argValues.head.asInstanceOf[Int]))
      case "inttohex" => // IntToHex(i) is a string with i’s hexadecimal representation. For example, IntToHex(24) is '18'.
        // Negative values print as unsigned 32-bit, so -1 gives "ffffffff".
        StringLiteralCustomTerm(Integer.toHexString(argValues.head.asInstanceOf[Int]))
      // Returns true for every argument, whatever its type.
      case "isstring" => BooleanLiteralCustomTerm(true)
      case "isinteger" => // Check whether a type is an integer
        try {
          argValues.head.asInstanceOf[Int]
          BooleanLiteralCustomTerm(true)
        } catch {
          // Any exception from the cast is reported as false rather than propagated.
          case _: Throwable => BooleanLiteralCustomTerm(false)
        }
      // The shift count is masked to its low five bits, so ShiftLeft(1, 33) gives 2. The same
      // masking applies to ShiftRight.
      case "shiftleft" => // int i shifted left by s bits. i must be in the range -2147483648&le;i<=2147483647, and s in the range
        // 0&le;s<=31.
        // This is a bitwise arithmetic shift; bits shifted out on the most significant side are dropped; those shifted in on the
        // least significant side are 0.
        IntLiteralCustomTerm(argValues(0).asInstanceOf[Int] << argValues(1).asInstanceOf[Int])
      case "shiftright" => // int i shifted right by s bits. i must be in the range -2147483648 &le;i<=2147483647 and s in the range
        // 0&le;s<=31.
        // This is a bitwise arithmetic shift, with sign extension; bits shifted out on the least significant side are dropped;
        // those shifted in on the most significant side are 0 if i is non-negative and 1 otherwise.
        IntLiteralCustomTerm(argValues(0).asInstanceOf[Int] >> argValues(1).asInstanceOf[Int])
      case "binaryand" => // Bitwise And of integers i and j. i and j must both be in the range -2147483648&le;n<=2147483647.
        // For example, BinaryAnd(BinaryNot 5,12) is 8. This is because BinaryNot 5 results in -6, which is the
        // 32-bit binary string 11111111111111111111111111111010, while 12 is 00000000000000000000000000001100.
        // The bitwise And of these strings is 00000000000000000000000000001000(8 in decimal)
        IntLiteralCustomTerm(argValues(0).asInstanceOf[Int] & argValues(1).asInstanceOf[Int])
      case "binarynot" => // Bitwise negation of integer i, which must be in the range -2147483648 &le;i<=2147483647.
        //For example, BinaryNot 5 is -6. This is consistent with BinaryNot being the one's complement.
        IntLiteralCustomTerm(~argValues(0).asInstanceOf[Int])
      case "binaryor" => // Bitwise Or of integers i and j, both of which must be in the range -2147483648 &le;n<=2147483647.
        IntLiteralCustomTerm(argValues(0).asInstanceOf[Int] | argValues(1).asInstanceOf[Int])
      case "binaryxor" => // Bitwise ‘exclusive or’ of integers i and j. i and j must both be in the range -2147483648 &le;n<=2147483647.
        IntLiteralCustomTerm(argValues(0).asInstanceOf[Int] ^ argValues(1).asInstanceOf[Int])
      case "bintoint" => // Integer represented by s, which should consist of binary digits. For example, BinToInt("110")is 6.
        // Throws NumberFormatException on any character other than 0, 1 or a leading sign.
        IntLiteralCustomTerm(Integer.parseInt(argValues.head.toString, 2))
      // Both ends are exclusive, so n equal to low or high gives false.
      case "bound" => // Checks whether n is strictly within the range low..high, i.e. low<n<high.
        BooleanLiteralCustomTerm(argValues(0).toString.toDouble > argValues(1).toString.toDouble && argValues(0).toString.toDouble < argValues(2).toString.toDouble)

      // Both ends are exclusive here as well, so n equal to low or high gives false.
      case "between" => //Checks whether n is outside the range low..high. This may be equivalently expressed as
        // n<low or n>high.
        BooleanLiteralCustomTerm(argValues(0).toString.toDouble < argValues(1).toString.toDouble || argValues(0).toString.toDouble > argValues(2).toString.toDouble)
      case "equalstrings" =>
        BooleanLiteralCustomTerm(argValues(0).toString == argValues(1).toString)
      case "isempty" => // Check whether a string is empty.
        BooleanLiteralCustomTerm(argValues.head.toString.isEmpty)
      case "islowercase" => // Check whether a string is lowercase
        // forall is true on an empty string. Any digit, space or punctuation makes it false, so
        // "abc1" is false.
        BooleanLiteralCustomTerm(argValues.head.toString.forall(_.isLower))
      case "isuppercase" => // isUpperCase(s) checks whether the string s is upper case. For example, IsUpperCase("HELLO") is true,
        // while IsUpperCase("Hello") is false.
        BooleanLiteralCustomTerm(argValues.head.toString.forall(_.isUpper))

      // This matches on the literal itself rather than its extracted value, so a null or None
      // literal argument throws MatchError. A string result is "1" for empty and "" otherwise, and
      // other types keep their own type.
      case "!" =>
        args.head match {
          case literal: StringLiteralCustomTerm  => StringLiteralCustomTerm(if (literal.value.isEmpty) "1" else "")
          case literal: DoubleLiteralCustomTerm  => DoubleLiteralCustomTerm(if (literal.value == 0) 1.0 else 0.0)
          case literal: FloatLiteralCustomTerm   => FloatLiteralCustomTerm(if (literal.value == 0) 1.0f else 0.0f)
          case literal: LongLiteralCustomTerm    => LongLiteralCustomTerm(if (literal.value == 0) 1L else 0L)
          case literal: IntLiteralCustomTerm     => IntLiteralCustomTerm(if (literal.value == 0) 1 else 0)
          case literal: ByteLiteralCustomTerm    => ByteLiteralCustomTerm(if (literal.value == 0) 1 else 0)
          case literal: BooleanLiteralCustomTerm => BooleanLiteralCustomTerm(!literal.value)
        }

      // BigInt keeps intermediate products exact, but toLong keeps only the low 64 bits. 20! =
      // 2432902008176640000 fits, while 21! wraps. Any n <= 1, including negatives, gives 1. The
      // helper's recursion is in tail position.
      case "factorial" =>
        def factorial(n: Int): BigInt = {
          def factHelper(x: Int, acc: BigInt): BigInt = {
            if (x <= 1) acc else factHelper(x - 1, acc * x)
          }

          factHelper(n, BigInt(1))
        }

        val n = argValues.head.asInstanceOf[Int]
        LongLiteralCustomTerm(factorial(n).toLong)

      case "toradians" => // Converts Decimal Degrees to Radians.
        // 180 degrees gives math.Pi.
        DoubleLiteralCustomTerm(argValues.head.toString.toDouble * (math.Pi / 180))

      case "todegrees" => // Converts Radians to Decimal Degrees.
        DoubleLiteralCustomTerm(argValues.head.toString.toDouble * (180 / math.Pi))

      case "minidx" => // Index of the minimum value, counting from 0.
        val argDoubles = argValues.map(_.toString.toDouble)
        // indexOf returns the first position on ties, so MinIdx(3, 1, 1) gives 1.
        IntLiteralCustomTerm(argDoubles.indexOf(argDoubles.min))

      case "maxidx" => // Index of the maximum value, counting from 0.
        val argDoubles = argValues.map(_.toString.toDouble)
        IntLiteralCustomTerm(argDoubles.indexOf(argDoubles.max))
    }
  }
}
