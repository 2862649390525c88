/*
 * Rewrites function-call nodes for test functions such as isEmpty, isNull, isInteger and isString
 * into plain expressions built from length, isnull, not, lower, upper, regexp_extract, casts and
 * comparisons. The work happens in visitPost, and every other node comes back unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object TestFunctions extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // The name is matched case-insensitively, so "ISEMPTY" and "isEmpty" rewrite the same way.
      // The middle field of the call is not carried into the result.
      case FunctionCustomExpression(name, _, args) =>
        // isEmpty(x) becomes length(x) == 0. Only the first argument is kept, and a call with no
        // arguments would throw on head.
        if (name.equalsIgnoreCase("isEmpty")) {
          BinOpCustomExpression(
            "==",
            FunctionCustomExpression("length", List(args.head)),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(0)), None)
          )
        } else if (name.equalsIgnoreCase("isNull")) {
          // All of the original arguments are passed through to isnull unchanged.
          FunctionCustomExpression("isnull", args)
        } else if (name.equalsIgnoreCase("isNotNull")) {
          // isNotNull(x) becomes not(isnull(x)).
          FunctionCustomExpression(
            "not",
            List(FunctionCustomExpression("isnull", args))
          )
        } else if (name.equalsIgnoreCase("isInteger")) {
          // Extracts the whole value when it is an optional minus followed by at least one digit.
          // So "-42" extracts length 3 (true), while "4.2", "-" and "" extract length 0 (false).
          BinOpCustomExpression(
            ">",
            FunctionCustomExpression(
              "length",
              List(
                FunctionCustomExpression(
                  "regexp_extract",
                  List(
                    args.head,
                    SimpleCustomExpression(
                      Some(StringLiteralCustomTerm("^-?[0-9]+$"))
                    ),
                    SimpleCustomExpression(Some(IntLiteralCustomTerm(0)))
                  )
                )
              )
            ),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(0)))
          )
        } else if (name.equalsIgnoreCase("isLowerCase")) {
          // For example, "abc" gives true and "aBc" gives false. Text with no letters, such as
          // "123", also gives true because lower leaves it unchanged.
          BinOpCustomExpression(
            "==",
            FunctionCustomExpression("lower", List(args.head)),
            args.head
          )
        } else if (name.equalsIgnoreCase("isUpperCase")) {
          // The same as isLowerCase but using upper. "ABC" and "123" give true and "AbC" gives
          // false.
          BinOpCustomExpression(
            "==",
            FunctionCustomExpression("upper", List(args.head)),
            args.head
          )
        } else if (name.equalsIgnoreCase("EqualStrings")) {
          // The first argument is compared with the last one, so a one-argument call compares the
          // value with itself.
          BinOpCustomExpression(
            "==",
            args.head,
            args.last
          )
        } else if (name.equalsIgnoreCase("isString")) {
          // a value counts as a string when its cast to string is not null
          UnOpCustomExpression(
            "!",
            FunctionCustomExpression(
              "isnull",
              List(
                TypeCastCustomExpression(
                  getCustomDataFormatForTSchema(TStringSchema()),
                  args.head
                )
              )
            )
          )
        } else {
          // Any other function name keeps its original node.
          ast
        }
      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
