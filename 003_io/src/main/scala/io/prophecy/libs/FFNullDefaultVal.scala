package io.prophecy.libs

case class FFNullDefaultVal(value: Option[Any] = None) extends FFDefaultVal {
  override def toScala: String = s"FFNullDefaultVal()"

  override def toString: String =
    value match {
      case None            => "NULL"
      // String values get quoted, so Some("x") prints NULL("x"); other values print bare.
      case Some(v: String) => s"""NULL(\"${v}\")"""
      case Some(v)         => s"""NULL(${v})"""
    }

  override def getValue: String = ""

}
