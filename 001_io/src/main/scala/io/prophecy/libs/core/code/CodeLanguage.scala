/*
 * Defines the set of code languages (scala, python, r, sql) as an enumeratum enum with lowercase
 * names and a file extension for each. Two sealed sub-traits split them into front-end languages
 * (scala, python, sql) and back-end languages (scala, python); r belongs to neither. String
 * extractors on each sub-trait parse a name and keep it only if it is in that group, and the Play
 * JSON formats build on those extractors. Conversions between the groups succeed only for scala
 * and python.
 */
package io.prophecy.libs.core.code

import enumeratum._
import play.api.libs.json._

sealed trait CodeLanguage extends EnumEntry.Lowercase {
  def fileExtension: String
}
sealed trait FrontEndCodeLanguage extends CodeLanguage {
  /**
   * scala and python map to themselves; sql has no back-end counterpart, so this throws instead of
   * returning.
   */
  def toBackEndLanguage: BackEndCodeLanguage = this match {
    case CodeLanguage.scala  => CodeLanguage.scala
    case CodeLanguage.python => CodeLanguage.python
    case CodeLanguage.sql =>
      throw new Exception("SQL is not a compatible back-end language")
  }
}
object FrontEndCodeLanguage {
  /**
   * Looks the name up among all entries, then keeps only front-end ones: "sql" gives Some(sql),
   * while "r" or an unknown name gives None.
   */
  def unapply(name: String): Option[FrontEndCodeLanguage] =
    CodeLanguage.withNameOption(name) match {
      case Some(language: FrontEndCodeLanguage) => Some(language)
      case _                                    => None
    }
}
sealed trait BackEndCodeLanguage extends CodeLanguage {
  /**
   * Needs no sql case, because only scala and python extend BackEndCodeLanguage.
   */
  def toFrontEndLanguage: FrontEndCodeLanguage = this match {
    case CodeLanguage.scala  => CodeLanguage.scala
    case CodeLanguage.python => CodeLanguage.python
  }
}
object BackEndCodeLanguage {
  /**
   * Lists by hand the entries that extend BackEndCodeLanguage, in declaration order.
   */
  val values: List[BackEndCodeLanguage] =
    List(CodeLanguage.scala, CodeLanguage.python)
  def unapply(name: String): Option[BackEndCodeLanguage] =
    CodeLanguage.withNameOption(name) match {
      case Some(language: BackEndCodeLanguage) => Some(language)
      case _                                   => None
    }
}

object CodeLanguage extends Enum[CodeLanguage] with PlayLowercaseJsonEnum[CodeLanguage] {
  implicit def notebookLanguageToString(notebookLanguage: CodeLanguage): String = notebookLanguage.toString
  /**
   * Unlike the unapply extractors, this conversion throws on an unknown name rather than giving
   * None.
   */
  implicit def stringToNotebookLanguage(str: String):     CodeLanguage = CodeLanguage.withName(str)

  case object scala extends CodeLanguage with FrontEndCodeLanguage with BackEndCodeLanguage {
    def fileExtension: String = "scala"
  }
  case object python extends CodeLanguage with FrontEndCodeLanguage with BackEndCodeLanguage {
    def fileExtension: String = "py"
  }

  case object r extends CodeLanguage {
    def fileExtension: String = "r"
  }

  case object sql extends CodeLanguage with FrontEndCodeLanguage {
    def fileExtension: String = "sql"
  }

  /**
   * findValues collects the case objects in declaration order: scala, python, r, sql.
   */
  def values: _root_.scala.collection.immutable.IndexedSeq[CodeLanguage] = findValues

  /**
   * "pass" and "spark" both map to scala, and r is never produced; any other string throws.
   */
  def formatToLanguage(format: String): FrontEndCodeLanguage = {
    format match {
      case "python" => python
      case "sql"    => sql
      case "pass"   => scala
      case "scala"  => scala
      case "spark"  => scala
      case x        => throw new Exception(s"Could not convert format : ${x} to a valid language")
    }
  }

  implicit val frontEndJsonFormat = new Format[FrontEndCodeLanguage] {

    def reads(json: JsValue): JsResult[FrontEndCodeLanguage] = {
      val found = json match {
        // Only a JSON string naming a front-end language matches; numbers, objects, "r" or unknown
        // names fall through to JsError, which quotes the raw JSON.
        case JsString(FrontEndCodeLanguage(language)) => Some(language)
        case _                                        => None
      }

      found match {
        case Some(language) => JsSuccess(language)
        case None =>
          JsError(
            s"Language '${json}' has to be one of ('scala', 'python', or 'sql')"
          )
      }
    }

    def writes(language: FrontEndCodeLanguage): JsValue = {
      JsString(language.toString)
    }

  }

  implicit val backEndJsonFormat = new Format[BackEndCodeLanguage] {

    def reads(json: JsValue): JsResult[BackEndCodeLanguage] = {
      val found = json match {
        // Same parsing as the front-end reader, except that "sql" is also rejected here.
        case JsString(BackEndCodeLanguage(language)) => Some(language)
        case _                                       => None
      }

      found match {
        case Some(language) => JsSuccess(language)
        case None =>
          JsError(s"Language '${json}' has to be one of ('scala', 'python')")
      }
    }

    def writes(language: BackEndCodeLanguage): JsValue = {
      JsString(language.toString)
    }

  }

}
