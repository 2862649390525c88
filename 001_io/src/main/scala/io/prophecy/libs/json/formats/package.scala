/*
 * Provides implicit Play JSON formats that write a Duration as its string form and a
 * StackTraceElement as a four-field object, then read them back, returning JsError on bad input
 * instead of throwing.
 */
package io.prophecy.libs.json

import play.api.libs.json._
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

package object formats {
  implicit val durationFormat: Format[Duration] = new Format[Duration] {
    override def writes(o: Duration): JsValue = JsString(o.toString)

    override def reads(json: JsValue): JsResult[Duration] = json match {
      case JsString(str) =>
        try {
          // Duration(str) parses text such as "5 seconds" or "Inf"; unparseable text throws, which
          // the catch turns into an error.
          JsSuccess(Duration(str))
        } catch {
          case NonFatal(e) => JsError(s"Invalid Duration string $str(${e.getMessage})")
        }
      case _ =>
        // The error names the JSON kind with its Js prefix removed, so a JsNumber gives "found
        // Number".
        JsError(s"Expected String, found ${json.getClass.getSimpleName.replaceAll("^Js", "")}")
    }
  }
  implicit val stackTraceElementFormat: Format[StackTraceElement] = new Format[StackTraceElement] {
    override def writes(o: StackTraceElement): JsValue = Json.obj(
      "className" -> o.getClassName,
      "methodName" -> o.getMethodName,
      "fileName" -> o.getFileName,
      "lineNumber" -> o.getLineNumber
    )

    override def reads(json: JsValue): JsResult[StackTraceElement] =
      (json \ "className", json \ "methodName", json \ "fileName", json \ "lineNumber") match {
        case (
              JsDefined(JsString(className)),
              JsDefined(JsString(methodName)),
              JsDefined(JsString(fileName)),
              JsDefined(JsNumber(num))
            ) =>
          // num.toInt drops any fractional part of the line number.
          JsSuccess(new StackTraceElement(className, methodName, fileName, num.toInt))
        // The read succeeds only when all four fields are present with these JSON types.
        case _ => JsError(s"Can not create StackTraceElement out of $json")
      }
  }
}
