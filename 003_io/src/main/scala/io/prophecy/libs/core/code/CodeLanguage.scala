/*
 * Models code languages as one sealed enumeration with two overlapping sets: sql is front-end
 * only, while scala and python are both front-end and back-end. Conversions between the sets and
 * string extractors let callers match a name straight into the narrower type.
 */
package io.prophecy.libs.core.code

import io.prophecy.libs.core.utils.PSEnum

sealed trait CodeLanguage
sealed trait FrontEndCodeLanguage extends CodeLanguage {
  /**
   * Throws for sql, the one front-end value with no back-end counterpart; scala and python map to
   * themselves.
   */
  def toBackEndLanguage: BackEndCodeLanguage = this match {
    case CodeLanguage.scala  => CodeLanguage.scala
    case CodeLanguage.python => CodeLanguage.python
    case CodeLanguage.sql =>
      throw new Exception("SQL is not a compatible back-end language")
  }
}
object FrontEndCodeLanguage {
  def unapply(name: String): Option[FrontEndCodeLanguage] =
    CodeLanguage.withNameOption(name) match {
      case Some(language: FrontEndCodeLanguage) => Some(language)
      case _                                    => None
    }
}
sealed trait BackEndCodeLanguage extends CodeLanguage {
  def toFrontEndLanguage: FrontEndCodeLanguage = this match {
    case CodeLanguage.scala  => CodeLanguage.scala
    case CodeLanguage.python => CodeLanguage.python
  }
}
object BackEndCodeLanguage {
  val values: List[BackEndCodeLanguage] =
    List(CodeLanguage.scala, CodeLanguage.python)
  /**
   * Yields None when the name is unknown, and also when it names sql, which is not a back-end
   * language.
   */
  def unapply(name: String): Option[BackEndCodeLanguage] =
    CodeLanguage.withNameOption(name) match {
      case Some(language: BackEndCodeLanguage) => Some(language)
      case _                                   => None
    }
}
object CodeLanguage extends PSEnum[CodeLanguage] {
  case object sql    extends FrontEndCodeLanguage
  case object scala  extends FrontEndCodeLanguage with BackEndCodeLanguage
  case object python extends FrontEndCodeLanguage with BackEndCodeLanguage
}
