/*
 * Describes an array whose elements use another format, either a bit vector or a nested array of
 * them. It reports a Spark ArrayType wrapping the element's Spark type and renders a bracketed
 * type string.
 */
package io.prophecy.libs

case class FFBitVectorArrayFormat(format: FFDataFormat, size: Option[Int] = None) extends FFDataFormat {

  /**
   * Both the element format and the size go into the generated Scala.
   */
  override def toScala: String = s"FFBitVectorArrayFormat(${format.toScala}, ${size})"

  /**
   * A missing size is reported as -1, so None gives "-1".
   */
  override def getSize: String = size.getOrElse(-1).toString

  override def getLength: String = size.getOrElse(-1).toString

  override def getSparkType: String = "ArrayType(" + format.getSparkType + ")"

  override def getPropertyValue(key: String): Option[Any] = None

  override def toString: String =
    format match {
      // With Some(4) this yields bit_vector_t[4]; with no size it yields bit_vector_t[int].
      case _: FFBitVectorFormat      => "bit_vector_t" + "[" + size.map(_.toString).getOrElse("int") + "]"
      case f: FFBitVectorArrayFormat => f.toString + "[" + size.map(_.toString).getOrElse("int") + "]"
    }

  override def getTypeName(): String = null

}
