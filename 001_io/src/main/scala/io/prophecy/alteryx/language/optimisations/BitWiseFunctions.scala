/*
 * Rewrites Alteryx-style bitwise calls into operator or function forms during the post-order
 * visit, matching the name while ignoring case. Unknown function names and non-function nodes come
 * back unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast.{BinOpCustomExpression, CustomAST, FunctionCustomExpression, FunctionOnObjectExpression, TypeCastCustomExpression}

object BitWiseFunctions extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = ast match {
    case f @ FunctionCustomExpression(name, _, args) =>
      if (name.equalsIgnoreCase("BinaryAnd")) {
        // Only args.head and args.last are read, so BinaryAnd(a, b) becomes cast(a) & cast(b),
        // with both sides cast to the integer format.
        BinOpCustomExpression(
          "&",
          TypeCastCustomExpression(getCustomDataFormatForTSchema(TIntSchema()), args.head),
          TypeCastCustomExpression(getCustomDataFormatForTSchema(TIntSchema()), args.last)
        )
      } else if (name.equalsIgnoreCase("BinaryNot")) {
        // Negation keeps the whole argument list and is emitted as a call named ~.
        FunctionCustomExpression(
          "~",
          args
        )
      } else if (name.equalsIgnoreCase("BinaryOr")) {
        BinOpCustomExpression(
          "|",
          args.head,
          args.last
        )
      } else if (name.equalsIgnoreCase("BinaryXOR")) {
        // XOR becomes a bitwiseXOR method called on the first argument, with the last argument as
        // its single parameter.
        FunctionOnObjectExpression(args.head, FunctionCustomExpression("bitwiseXOR", arguments = args.last :: Nil))
      } else if (name.equalsIgnoreCase("ShiftLeft")) {
        FunctionCustomExpression("shiftleft", Seq(args.head, args.last))
      } else if (name.equalsIgnoreCase("ShiftRight")) {
        FunctionCustomExpression("shiftright", Seq(args.head, args.last))
      } else
        ast
    case other => other
  }

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
