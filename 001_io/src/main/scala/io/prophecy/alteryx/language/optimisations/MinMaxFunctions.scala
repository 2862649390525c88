package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast._

object MinMaxFunctions extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = {
    ast match {
      case FunctionCustomExpression(name, _, args) =>
        // between(x, low, high) transforms to x.between(low, high)
        if (name.equalsIgnoreCase("between") && args.size == 3) {
          // Other arities do not match this branch and are left as they are.
          FunctionOnObjectExpression(args.head, FunctionCustomExpression("between", args.tail))
        }
        // bound(x, low, high) transforms to   | if x < low then low
        //                                     | else if x > high then high
        //                                     | else x
        else if (name.equalsIgnoreCase("bound") && args.size == 3) {
          // The x expression appears three times in the result, once in each comparison and once
          // in the else branch. For example, bound(15, 0, 10) gives 10.
          val lessThan    = BinOpCustomExpression("<", args.head, args.tail.head)
          val greaterThan = BinOpCustomExpression(">", args.head, args.last)
          IfElseCustomExpression(lessThan,
                                 args.tail.head,
                                 IfElseCustomExpression(greaterThan, args.last, args.head)
          )
        }
        // MIN(x, y, ....) gets translated to array_min(array(x, y, ....))
        // but if it's a single argument, we translate it to min(x)
        else if (name.equalsIgnoreCase("MIN") && args.size > 1) {
          // A MIN call with no arguments matches neither MIN branch and passes through unchanged.
          FunctionCustomExpression("array_min", List(FunctionCustomExpression("array", args)))
        } else if (name.equalsIgnoreCase("MIN") && args.size == 1) {
          FunctionCustomExpression("min", args)
        }
        // MAX(x, y, ....) gets translated to array_max(array(x, y, ....))
        // but if it's a single argument, we translate it to max(x)
        else if (name.equalsIgnoreCase("MAX") && args.size > 1) {
          FunctionCustomExpression("array_max", List(FunctionCustomExpression("array", args)))
        } else if (name.equalsIgnoreCase("MAX") && args.size == 1) {
          FunctionCustomExpression("max", args)
        }
        // MAXIDX(x, y, ....) gets translated to array_position(array(x, y, ....), array_max(array(x, y, ....))) - 1
        else if (name.equalsIgnoreCase("maxidx")) {
          // Spark's array_position is 1-based and returns the first match, so on ties the lowest
          // index wins; subtracting 1 makes it 0-based. For example, maxidx(3, 9, 9) gives 1.
          val array  = FunctionCustomExpression("array", args)
          val maxVal = FunctionCustomExpression("array_max", List(array))
          BinOpCustomExpression(
            "-",
            FunctionCustomExpression("array_position", List(array, maxVal)),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
          )
        }
        // MINIDX(x, y, ....) gets translated to array_position(array(x, y, ....), array_min(array(x, y, ....))) - 1
        else if (name.equalsIgnoreCase("minidx")) {
          val array  = FunctionCustomExpression("array", args)
          // The name maxVal is reused here, but it holds array_min.
          val maxVal = FunctionCustomExpression("array_min", List(array))
          BinOpCustomExpression(
            "-",
            FunctionCustomExpression("array_position", List(array, maxVal)),
            SimpleCustomExpression(Some(IntLiteralCustomTerm(1)))
          )
        } else ast
      case _ => ast
    }
  }

  override def doPre: Boolean = false

  override def doPost: Boolean = true

}
