/*
 * Describes a format of unknown type. Null serves as both its default and its null value, and it
 * maps to the "Any" UDF name and argument type.
 */
package io.prophecy.abinitio.xfr.ast

case class AnyFormat() extends CustomDataFormat {

  override def getUdfName: String = "Any"

  override def getDefaultValue: CustomExpression =
    SimpleCustomExpression(Some(NullLiteralCustomTerm()))

  override def getNullValue: CustomExpression =
    SimpleCustomExpression(Some(NullLiteralCustomTerm()))

  /**
   * Asking for the size always throws, because no size rule exists for this format.
   */
  override def size_of(value: CustomExpression): CustomExpression =
    throw new Exception("Size not known for Any Type")

  override def getUDFArgType: String = "Any"

  override def isParameterized: Boolean = false
}
