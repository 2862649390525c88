/*
 * Describes a bit-vector field whose Spark type is the type name's own name. Size and length come
 * from the optional size, or -1 when it is absent. Its properties default to little endian.
 */
package io.prophecy.libs

case class FFBitVectorFormat(
  name:           FFTypeName,
  size:           Option[Int] = None,
  miscProperties: Map[String, Any] = Map("endian" -> "little")
) extends FFDataFormat {

  /**
   * Only the type name is emitted, so the generated code gets the default size and properties.
   */
  override def toScala: String = s"FFBitVectorFormat(${name.toScala})"

  override def getSparkType: String = name.name

  override def getSize: String = size.getOrElse(-1).toString

  override def getLength: String = size.getOrElse(-1).toString

  override def toString: String = "bit_vector_t"

  override def getPropertyValue(key: String): Option[Any] = miscProperties.get(key)

  override def getTypeName(): String = null
}
