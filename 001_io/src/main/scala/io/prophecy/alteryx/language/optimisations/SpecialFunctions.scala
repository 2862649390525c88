/*
 * Maps a few source functions, matched by name ignoring case, onto SQL-style function trees.
 * coalesce is only normalised to lower case, and UrlEncode is renamed to url_encode. getval and
 * TOPNIDX both treat their first argument as a 0-based index over the remaining arguments. Every
 * other node is returned unchanged.
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast._

object SpecialFunctions extends Optimize {

  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST =
    ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = ast match {
    case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("coalesce") =>
      // Only the name changes, so COALESCE and Coalesce both emit lower-case coalesce with the
      // same arguments.
      FunctionCustomExpression("coalesce", args)
    // getval(i, a, b, c) becomes element_at(array(a, b, c), i + 1); the first argument is always
    // the index.
    case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("getval") =>
      // One is added because element_at counts from 1; e.g. getval(0, a, b) gives
      // element_at(array(a, b), 0 + 1), which selects a.
      val index = BinOpCustomExpression(
        "+",
        args.head,
        SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
      )
      val array = args.tail

      FunctionCustomExpression("element_at", List(FunctionCustomExpression("array", array), index))
    case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("TOPNIDX") =>
      // position (0-based) of the N-th largest value among the remaining arguments
      val index = BinOpCustomExpression(
        "+",
        args.head,
        SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
      )
      // Reversing the ascending array_sort gives descending order; e.g. TOPNIDX(0, 5, 9, 7) sorts
      // to [9, 7, 5] and takes element 1, which is 9.
      val sorted =
        FunctionCustomExpression(
          "reverse",
          List(FunctionCustomExpression("array_sort", List(FunctionCustomExpression("array", args.tail))))
        )
      val element = FunctionCustomExpression("element_at", List(sorted, index))

      // array_position counts from 1 and returns the first match, so 9 in array(5, 9, 7) gives 2,
      // minus 1 is 1; with duplicate values the earliest position wins.
      BinOpCustomExpression(
        "-",
        FunctionCustomExpression(
          "array_position",
          List(FunctionCustomExpression("array", args.tail), element)
        ),
        SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
      )
    case FunctionCustomExpression(name, _, args) if name.equalsIgnoreCase("UrlEncode") =>
      FunctionCustomExpression("url_encode", args)
    case any => any
  }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
