/*
 * Describes a string or timestamp field of a fixed-format record, built from a type name, an
 * optional precision and optional properties. toScala rebuilds it as Scala constructor source, and
 * toString renders the DML declaration, such as string("|", 10) or ebcdic string(4). Both size and
 * length report the precision, or -1 when it is absent.
 */
package io.prophecy.libs

case class FFStringFormat(name: FFTypeName, precision: Option[Int], props: Option[Map[String, String]] = None)
    extends FFDataFormat {

  override def toScala: String =
    s"""FFStringFormat(
       |  ${name.toScala},
       |  $precision,
       |  $propsStr)
       |  """.stripMargin

  override def getSparkType: String = name.name

  def propsStr: String =
    if (!props.isDefined) s"""None"""
    else
      s"""Some(Map(${props.get
        .map({
          case (a: String, b: String) => s""""$a" -> "$b""""
        })
        .mkString(", ")}))""".stripMargin

  override def getSize: String =
    precision.getOrElse(-1).toString

  override def getLength: String =
    precision.getOrElse(-1).toString

  override def getPropertyValue(key: String): Option[Any] = {
    if (props.isDefined) props.get.get(key) else None
  }

  override def toString: String = {
    val delimiter = name.delimiter
    // The ebcdic prefix is added only when the ebcdic property is exactly the text true; a missing
    // key counts as false.
    val prefix    = if (props.isDefined && props.get.getOrElse("ebcdic", "false") == "true") "ebcdic " else ""
    if (name.name == "StringType") {
      // With neither a delimiter nor a precision the declaration becomes string(integer(4)). A
      // delimiter "," with precision 8 gives string(",", 8).
      val delimiterVal = if (delimiter.isEmpty && precision.isEmpty) {
        "integer(4)"
      } else {
        if (delimiter.isDefined && precision.isDefined) {
          "\"" + delimiter.get + "\", " + precision.get
        } else if (delimiter.isDefined && precision.isEmpty) {
          "\"" + delimiter.get + "\""
        } else if (delimiter.isEmpty && precision.isDefined) {
          precision.get.toString
        } else {
          throw new Exception("case not supported")
        }
      }
      // props are never rendered in this form
      if (props.isDefined && props.get.nonEmpty && false) {
        prefix + "string(" + delimiterVal + s", $propsStr)"
      } else {
        prefix + "string(" + delimiterVal + ")"
      }
    } else if (name.name == "TimestampType") {
      "timestamp()"
    } else throw new Exception(name.name + " not supported")
  }

}
