/*
 * Describes a void field holding raw bytes. It maps to a ByteArray UDF and an Array[Byte] argument
 * type, with integer zero as default and null as null value.
 */
package io.prophecy.abinitio.xfr.ast

case class VoidFormat(size: Option[Int]) extends CustomDataFormat {

  override def getUdfName: String = "ByteArray"

  override def getDefaultValue: CustomExpression =
    SimpleCustomExpression(Some(IntLiteralCustomTerm(0)))

  override def getNullValue: CustomExpression =
    SimpleCustomExpression(Some(NullLiteralCustomTerm()))

  /**
   * Size is measured at runtime by calling string_length on the value.
   */
  override def size_of(value: CustomExpression): CustomExpression =
    FunctionCustomExpression("string_length", "string_length", Seq(value))

  override def getUDFArgType: String = "Array[Byte]"

  override def isParameterized: Boolean = false
}
