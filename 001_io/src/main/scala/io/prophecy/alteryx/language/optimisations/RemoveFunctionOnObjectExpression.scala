/*
 * Rewrites method-call style nodes, a receiver factor with a function applied to it, into plain
 * operator or function trees during the post-order visit. The called function's name is matched
 * exactly and case-sensitively. contains and like become a like comparison, bitwiseXOR becomes ^,
 * between becomes two comparisons joined by &&, and startsWith becomes a startswith call. Any
 * other node, or a call whose argument count does not fit its case, is returned unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object RemoveFunctionOnObjectExpression extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      case FunctionOnObjectExpression(factor, call) =>
        call match {
          // x.contains(y) becomes x like concat(concat('%', y), '%')
          case FunctionCustomExpression("contains", _, arguments) =>
            arguments match {
              // Exactly one argument is required; e.g. name.contains('ab') yields name like
              // concat(concat('%', 'ab'), '%'), which matches any value with ab anywhere inside
              // it.
              case List(term2) =>
                val plusLeft = term2
                val concatLeft =
                  FunctionCustomExpression("concat",
                                           List(SimpleCustomExpression(Some(StringLiteralCustomTerm("%"))), plusLeft))
                val plusRight  = SimpleCustomExpression(Some(StringLiteralCustomTerm("%")))
                val concatExpr = FunctionCustomExpression("concat", List(concatLeft, plusRight))
                BinOpCustomExpression("like", factor, concatExpr)

              case _ => ast
            }
          case FunctionCustomExpression("like", _, arguments) =>
            // Only the first argument is used and any further ones are dropped; an empty argument
            // list makes head throw.
            BinOpCustomExpression("like", factor, arguments.head)
          case FunctionCustomExpression("bitwiseXOR", _, arguments) =>
            BinOpCustomExpression("^", factor, arguments.head)
          // x.between(low, high) becomes x >= low && x <= high.
          case FunctionCustomExpression("between", _, Seq(low, high)) =>
            // The receiver appears in both comparisons, e.g. x.between(1, 5) gives (x >= 1) && (x
            // <= 5); any other argument count falls through to the last case.
            BinOpCustomExpression("&&", BinOpCustomExpression(">=", factor, low), BinOpCustomExpression("<=", factor, high))
          // x.startsWith(y) becomes startswith(x, y).
          case FunctionCustomExpression("startsWith", _, arguments) =>
            // The receiver is prepended as the first argument, so extra arguments keep their order
            // after it.
            FunctionCustomExpression("startswith", factor +: arguments)
          case _ => ast
        }
      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
