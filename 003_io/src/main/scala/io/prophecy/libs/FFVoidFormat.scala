/*
 * Describes a void field format with an optional size, and passes its type name straight through
 * as the Spark type.
 */
package io.prophecy.libs

case class FFVoidFormat(name: FFTypeName, size: Option[Int]) extends FFDataFormat {
  override def toScala: String = s"FFVoidFormat(${name.toScala}, ${size})"

  override def getSparkType: String = name.name

  /**
   * A missing size is reported as -1, so None gives "-1" for both size and length.
   */
  override def getSize: String = size.getOrElse(-1).toString
  override def getLength: String = size.getOrElse(-1).toString

  override def toString: String = size match {
    case Some(v) => s"""void(${v})"""
    case None    => s"""void()"""
  }

  /**
   * Every key yields None.
   */
  override def getPropertyValue(key: String): Option[Any] = key match {
    case _ => None
  }

}
