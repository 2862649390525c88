/*
 * Maps Alteryx conversion and angle functions onto target functions or casts during the post-order
 * visit, matching the name while ignoring case. Names not listed here and non-function nodes come
 * back unchanged.
 */
package io.prophecy.alteryx.language.optimisations

import io.prophecy.abinitio.xfr.ast.{CustomAST, FunctionCustomExpression, IntLiteralCustomTerm, SimpleCustomExpression, StringFormat, TypeCastCustomExpression}

object ConversionFunctions extends Optimize {
  override def visitPre(ast: CustomAST, scope: TraverseScope): CustomAST = ???

  override def visitPost(ast: CustomAST, oldId: Int, scope: TraverseScope): CustomAST = ast match {
    case f @ FunctionCustomExpression(name, _, args) =>
      if (name.equalsIgnoreCase("convertFromCodePage")) {
        // The code-page functions keep their arguments and are re-emitted under one fixed spelling
        // of the name.
        FunctionCustomExpression("convertFromCodePage", arguments = args)
      } else if (name.equalsIgnoreCase("convertToCodePage")) {
        FunctionCustomExpression("convertToCodePage", arguments = args)
      } else if (name.equalsIgnoreCase("hexToNumber")) {
        // Base conversion appends source and target radix literals. For example, hexToNumber('FF')
        // becomes conv('FF', 16, 10) cast to the integer format, so FF in base 16 gives 255.
        TypeCastCustomExpression(getCustomDataFormatForTSchema(TIntSchema()), FunctionCustomExpression("conv", args ++ Seq(integerAsCustomExpression(16), integerAsCustomExpression(10))))
      } else if (name.equalsIgnoreCase("bintoint")) {
        TypeCastCustomExpression(getCustomDataFormatForTSchema(TIntSchema()), FunctionCustomExpression("conv", args ++ Seq(integerAsCustomExpression(2), integerAsCustomExpression(10))))
      } else if (name.equalsIgnoreCase("charFromInt")) {
        FunctionCustomExpression("char", args)
      } else if (name.equalsIgnoreCase("charToInt")) {
        FunctionCustomExpression("ascii", args)
      } else if (name.equalsIgnoreCase("intToBin")) {
        FunctionCustomExpression("bin", args)
      } else if (name.equalsIgnoreCase("intToHex")) {
        // Unlike hexToNumber and bintoint, intToHex adds no cast, so conv(x, 10, 16) is returned
        // as is and 255 maps to FF.
        FunctionCustomExpression("conv", args ++ Seq(integerAsCustomExpression(10), integerAsCustomExpression(16)))
      } else if (name.equalsIgnoreCase("toDegrees")) {
        FunctionCustomExpression("degrees", args)
      } else if (name.equalsIgnoreCase("toRadians")) {
        FunctionCustomExpression("radians", args)
      } else if (name.equalsIgnoreCase("ToString")) {
        // ToString and toNumber read only the first argument and drop any others.
        TypeCastCustomExpression(StringFormat(None, None), args.head)
      } else if (name.equalsIgnoreCase("toNumber")) {
        TypeCastCustomExpression(getCustomDataFormatForTSchema(TDoubleSchema()), args.head)
      } else
        ast
    case other => other
  }

  /**
   * Wraps an Int as a literal expression so that radix values can be passed as function arguments.
   */
  private def integerAsCustomExpression(n: Int) = SimpleCustomExpression(Some(IntLiteralCustomTerm(n)))

  override def doPre: Boolean = false

  override def doPost: Boolean = true
}
