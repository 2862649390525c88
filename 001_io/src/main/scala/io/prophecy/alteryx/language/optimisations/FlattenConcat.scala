/*
 * Merges concat calls nested directly inside a concat call into one argument list, so concat(a,
 * concat(b, c), d) becomes concat(a, b, c, d).
 */
package io.prophecy.alteryx.language.optimisations
import io.prophecy.abinitio.xfr.ast.{CustomAST, CustomExpression, FunctionCustomExpression}

object FlattenConcat extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST =
    ast match {
      // The name must be exactly lower-case "concat". The outer origName is kept and the inner
      // ones are discarded.
      case FunctionCustomExpression("concat", origName, args) =>
        var flattenedArgs = Seq[CustomExpression]()
        for (arg <- args) {
          arg match {
            // Only one level is spliced in, so a concat nested two deep stays as a single
            // argument.
            case FunctionCustomExpression("concat", _, innerArgs) => flattenedArgs ++= innerArgs
            case _                                                => flattenedArgs ++= Seq(arg)
          }
        }
        new FunctionCustomExpression("concat", origName, flattenedArgs)
      case _ => ast
    }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
