package io.prophecy.libs

case class FFTypeName(name: String, delimiter: Option[String]) extends FFAST {

  def toScala: String = {
    s"""FFTypeName("$name", ${delimiter.map("Some(\"" + _ + "\")").getOrElse("None")})"""
  }

  override def toString: String = {
    // An absent delimiter renders as empty parentheses, e.g. "StringType()".
    name + "(" + delimiter.getOrElse("") + ")"
  }

}
