/*
 * Wraps a record format for printing. Each member builds a RecordFormat from the rows and typeName
 * and returns its answer unchanged, so the behaviour matches RecordFormat exactly.
 */
package io.prophecy.abinitio.xfr.ast

case class PrintRecordFormat(rows: Seq[CustomSchemaRow], typeName: Option[String] = None) extends CustomDataFormat {

  /**
   * The delegate is rebuilt on every call rather than stored.
   */
  override def getUdfName: String =
    RecordFormat(rows, typeName).getUdfName

  override def getDefaultValue: CustomExpression =
    RecordFormat(rows, typeName).getDefaultValue

  override def getNullValue: CustomExpression =
    RecordFormat(rows, typeName).getNullValue

  override def getUDFArgType: String =
    RecordFormat(rows, typeName).getUDFArgType

  override def size_of(value: CustomExpression): CustomExpression =
    RecordFormat(rows, typeName).size_of(value)

  override def isParameterized: Boolean =
    RecordFormat(rows, typeName).isParameterized

  override def getAsInstanceOfType: String = RecordFormat(rows, typeName).getAsInstanceOfType
}
