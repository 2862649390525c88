package io.prophecy.libs

trait FFDataFormat extends FFAST {
  def toScala: String
  def getSparkType: String
  def getForm(): String = {
    this match {
      // Array formats report "vector" regardless of their Spark type.
      case _: FFStringArrayFormat | _: FFNumberArrayFormat => "vector"
      case _ =>
        getSparkType match {
          case "StringType"   => "string"
          case "DateType"     => "date"
          case "DateTimeType" => "datetime"
          case "DecimalType"  => "decimal"
          case "IntegerType"  => "integer"
          case "VoidType"     => "void"
          case _              => "string"
        }
    }
  }
  def getSize: String
  def getLength: String
  def getPropertyValue(key: String): Option[Any]

  /**
   * The DML type name the field was declared with, or null when it was written as a base type.
   */
  def getTypeName(): String = null

  /**
   * Writes control characters of a delimiter as the escapes DML text uses, e.g. a newline as \n.
   */
  def escapeCharacters(value: String): String =
    value.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
  /**
   * Only String and Int values are handled; any other type throws a MatchError.
   */
  def getStringWithQuotes(value: Any): Any = {
    value match {
      case v: String => "\"" + v + "\""
      case v: Int    => v
    }
  }
}
