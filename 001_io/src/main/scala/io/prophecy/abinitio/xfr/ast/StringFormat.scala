package io.prophecy.abinitio.xfr.ast

/**
  * Custom representation of ab initio String DataType :
  *   string(delimiter) empty string with delimeter end
  *   string(',') -> "abcd," says its abcd
  *   string(int) -> length int
  *
  * @param maxLen fixed length of the string, if any
  * @param delimiter terminating delimiter of the string, if any
  */
case class StringFormat(maxLen: Option[Int], delimiter: Option[String], miscProperties: Map[String, Any] = Map())
    extends CustomDataFormat {
  override def getUdfName: String = "String"

  override def getDefaultValue: CustomExpression =
    SimpleCustomExpression(Some(StringLiteralCustomTerm("")))

  override def getNullValue: CustomExpression =
    TypeCastCustomExpression(
      this,
      SimpleCustomExpression(Some(NullLiteralCustomTerm()))
    )

  /**
   * A fixed length without a delimiter yields maxLen: string(4) gives 4. A delimiter alone adds
   * its length: "abcd" with "," gives 4 + 1 = 5. Both or neither fall back to string_length.
   */
  override def size_of(value: CustomExpression): CustomExpression = {
    if (maxLen.isDefined && delimiter.isEmpty)
      SimpleCustomExpression(Some(IntLiteralCustomTerm(maxLen.get)))
    else if (maxLen.isEmpty && delimiter.isDefined) {
      BinOpCustomExpression(
        "+",
        FunctionCustomExpression("string_length", "string_length", Seq(value)),
        SimpleCustomExpression(Some(IntLiteralCustomTerm(delimiter.get.length)))
      )
    } else FunctionCustomExpression("string_length", "string_length", Seq(value))
  }

  override def getUDFArgType: String = "String"

  override def isParameterized: Boolean = {
    // A missing key gives false, and a non-Boolean value throws ClassCastException.
    miscProperties.contains("isParameterized") && miscProperties("isParameterized").asInstanceOf[Boolean]
  }
}
