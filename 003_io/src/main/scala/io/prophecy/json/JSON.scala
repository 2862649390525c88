package io.prophecy.json

import play.api.libs.json._

import scala.util.Try

/** Parses JSON text into plain Scala values: Map, List, String, Double, Boolean and null. */
object JSON {

  /** None when the text is not JSON. */
  def parseFull(input: String): Option[Any] = Try(toScala(Json.parse(input))).toOption

  private def toScala(json: JsValue): Any = json match {
    case JsObject(fields) => fields.map { case (k, v) => k -> toScala(v) }.toMap
    case JsArray(values)  => values.map(toScala).toList
    case JsString(s)      => s
    case JsNumber(n)      => n.toDouble
    case JsBoolean(b)     => b
    case JsNull           => null
  }
}
