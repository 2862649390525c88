/*
 * Stands for a format named by a type variable. The variable becomes the UDF name, null is both
 * default and null value, and the format reports itself as parameterized.
 */
package io.prophecy.abinitio.xfr.ast

case class ParameterisedFormat(variable: String) extends CustomDataFormat {

  override def getUdfName: String = variable

  override def getDefaultValue: CustomExpression = getNullValue

  override def getNullValue: CustomExpression =
    SimpleCustomExpression(Some(NullLiteralCustomTerm()))

  /**
   * Size cannot be computed for an unbound variable, so this throws with the variable name in the
   * message.
   */
  override def size_of(value: CustomExpression): CustomExpression =
    throw new Exception(
      s"size_of not supported for ParameterisedFormat $variable"
    )

  override def getUDFArgType: String = "Any"

  override def isParameterized: Boolean = true
}
