/*
 * Wraps an array format for printing. Every member builds an ArrayFormat from the same three
 * fields and forwards to it, so each result equals ArrayFormat's while the wrapper stays a
 * separate type.
 */
package io.prophecy.abinitio.xfr.ast

case class PrintArrayFormat(format: CustomDataFormat, elements: Option[Any] = None, isMutable: Boolean = false)
    extends CustomDataFormat {

  /**
   * A fresh ArrayFormat is built on each call, and nothing is kept between calls.
   */
  override def getUdfName: String =
    ArrayFormat(format, elements, isMutable).getUdfName

  override def getDefaultValue: CustomExpression =
    ArrayFormat(format, elements, isMutable).getDefaultValue

  override def getNullValue: CustomExpression =
    ArrayFormat(format, elements, isMutable).getNullValue

  override def getUDFArgType: String =
    ArrayFormat(format, elements, isMutable).getUDFArgType

  override def size_of(value: CustomExpression): CustomExpression =
    ArrayFormat(format, elements, isMutable).size_of(value)

  override def isParameterized: Boolean =
    ArrayFormat(format, elements, isMutable).isParameterized

  override def getAsInstanceOfType: String = ArrayFormat(format, elements, isMutable).getAsInstanceOfType
}
