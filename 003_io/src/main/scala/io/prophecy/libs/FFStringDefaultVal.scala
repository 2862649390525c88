package io.prophecy.libs

case class FFStringDefaultVal(value: String) extends FFDefaultVal {
  override def toScala: String = s"""FFStringDefaultVal(\"${value}\")"""

  override def toString: String = s"""\"${value}\""""

  /**
   * Wraps the value in double quotes, so abc yields "abc", same as toString.
   */
  override def getValue: String = s"""\"${value}\""""

}
