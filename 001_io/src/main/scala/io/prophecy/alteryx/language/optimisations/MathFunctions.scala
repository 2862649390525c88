/*
 * Rewrites function-call nodes of a parsed expression tree into Spark SQL equivalents, one node at
 * a time after its children have been visited. Plain math names are only lower-cased through a
 * lookup table, while names such as ceil, floor, round, log10, randInt and average are rebuilt as
 * arithmetic, cast or array expressions. Any call it does not recognise, and any node that is not
 * a function call, is returned unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object MathFunctions extends Optimize {

  /**
   * Each key maps to the same name, so a lookup only normalises the case, for example ABS(x)
   * becomes abs(x).
   */
  val sparkFunctionMap = Map(
    "abs"       -> "abs",
    "acos"      -> "acos",
    "asin"      -> "asin",
    "atan"      -> "atan",
    "atan2"     -> "atan2",
    "cos"       -> "cos",
    "cosh"      -> "cosh",
    "exp"       -> "exp",
    "factorial" -> "factorial",
    "mod"       -> "mod",
    "pow"       -> "pow",
    "rand"      -> "rand",
    "sin"       -> "sin",
    "sinh"      -> "sinh",
    "sqrt"      -> "sqrt",
    "tan"       -> "tan",
    "tanh"      -> "tanh"
  )

  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = {
    ast match {
      case FunctionCustomExpression(name, _, args) =>
        // Table names are checked before every other branch, so a name listed here never reaches
        // the special cases below.
        if (sparkFunctionMap.contains(name.toLowerCase())) {
          FunctionCustomExpression(sparkFunctionMap(name.toLowerCase()), args)
        } else if (name.equalsIgnoreCase("ceil") && args.size == 1) {
          FunctionCustomExpression("ceil", args)
        }
        // ceil(x, m) gets translated to m * ceil(x/m)
        else if (name.equalsIgnoreCase("ceil")) {
          // Only the first and last arguments are used. For example, ceil(7, 5) becomes 5 * ceil(7
          // / 5) = 5 * ceil(1.4) = 10.
          val expr1 = args.head
          val expr2 = args.last //toDo - Decide on what needs to be passed in case of 0
          BinOpCustomExpression(
            "*",
            FunctionCustomExpression(
              "ceil",
              List(BinOpCustomExpression("/", expr1, expr2))
            ),
            expr2
          )
        }
        else if (name.equalsIgnoreCase("floor") && args.size == 1) {
          FunctionCustomExpression("floor", args)
        }
        // floor(x, m) gets translated to m * floor(x/m)
        else if (name.equalsIgnoreCase("floor")) {
          // floor(7, 5) becomes 5 * floor(1.4) = 5.
          val expr1 = args.head
          val expr2 = args.last
          BinOpCustomExpression(
            "*",
            FunctionCustomExpression(
              "floor",
              List(BinOpCustomExpression("/", expr1, expr2))
            ),
            expr2
          )
        }
        // randInt(n) gets translated to floor(rand() * n)
        else if (name.equalsIgnoreCase("randInt")) {
          // Spark's rand() lies in [0, 1), so randInt(6) yields an integer from 0 to 5; arguments
          // after the first are ignored.
          FunctionCustomExpression(
            "floor",
            List(BinOpCustomExpression("*", FunctionCustomExpression("rand", Nil), args.head))
          )
        }
        // pi() gets translated to pi()
        else if (name.equalsIgnoreCase("pi")) {
          FunctionCustomExpression("pi", Nil)
        }
        // log(x) gets translated to ln(x)
        else if (name.equalsIgnoreCase("log")) {
          FunctionCustomExpression("ln", args)
        }
        // log10(x) gets translated to log(10, x)
        else if (name.equalsIgnoreCase("log10")) {
          // Spark's two-argument log takes the base first, so the literal 10 goes before the
          // operand.
          FunctionCustomExpression(
            "log",
            List(
              SimpleCustomExpression(Some(IntLiteralCustomTerm(10))),
              args.head
            )
          )
        }
        // round(x, s) gets translated to round(x * 1/s) / (1/s)
        else if (name.equalsIgnoreCase("Round") && args.size == 2) {
          val operand = args.head
          // The scale must be a literal Int or Double. Any other node throws a ClassCastException,
          // an empty literal throws NoSuchElementException, and any other literal type throws a
          // MatchError.
          val scale = args.last.asInstanceOf[SimpleCustomExpression].lit.get match {
            case t: IntLiteralCustomTerm    => t.value.toDouble
            case t: DoubleLiteralCustomTerm => t.value
          }
          scale match {
            // The Int pattern 0 also matches the Double 0.0, so a zero scale becomes a plain
            // one-argument round.
            case 0 =>
              FunctionCustomExpression("round", List(operand))
            case n =>
              // For scale 0.01 the multiplier is 100.0, giving round(x * 100.0) / 100.0. For scale
              // 5 it is 0.2, which rounds x to a multiple of 5.
              val multiplier = 1 / n
              BinOpCustomExpression(
                "/",
                FunctionCustomExpression(
                  "round",
                  List(
                    BinOpCustomExpression(
                      "*",
                      operand,
                      SimpleCustomExpression(Some(DoubleLiteralCustomTerm(multiplier)))
                    )
                  )
                ),
                SimpleCustomExpression(Some(DoubleLiteralCustomTerm(multiplier)))
              )
          }
        }
        // Distance(lat1, long1, lat2, long2) gets translated to
        // haversine(lat1, long1, lat2, long2)
        else if (name.equalsIgnoreCase("distance")) {
          FunctionCustomExpression("haversine", args)
        }
        // average(x, y, ...) gets translated to avgIncludingNull(array(x, y, ...))
        else if (name.equalsIgnoreCase("average")) {
          val array = FunctionCustomExpression("array", args)
          FunctionCustomExpression("avgIncludingNull", List(array))
        }
        // averagenonnull(x, y, ...) gets translated to avgExcludingNull(array(x, y, ...))
        else if (name.equalsIgnoreCase("averagenonnull")) {
          val array = FunctionCustomExpression("array", args)
          FunctionCustomExpression("avgExcludingNull", List(array))
        }
        // to_number(x) gets translated to a cast of x with an integer number format
        else if (name.equalsIgnoreCase("to_number")) {
          // Only the first argument is cast.
          TypeCastCustomExpression(NumberFormat(Some(4), None, None, "integer"), args.head)
        } else ast
      // Nodes that are not function calls pass through untouched.
      case _ => ast
    }
  }

  /**
   * Only the post-order pass is enabled, so rewrites see children that have already been
   * rewritten.
   */
  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
