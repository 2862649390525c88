package io.prophecy.libs.xml

import play.api.libs.json.{JsBoolean, JsNumber, JsString, JsValue}

import scala.util.Try

object Xml {

  /**
   * Text of an XML node as a JSON value: numbers become JsNumber, true/false become JsBoolean and
   * anything else stays a JsString.
   */
  def stringToJsValue(text: String): JsValue =
    text.trim match {
      case "true"  => JsBoolean(true)
      case "false" => JsBoolean(false)
      case trimmed => Try(BigDecimal(trimmed)).map(JsNumber(_)).getOrElse(JsString(text))
    }
}
