/*
 * Implicit helpers wrap an optional string in prefix or suffix text, and return an empty string
 * when the value is absent.
 */
package io.prophecy.libs.utils

trait StringExtensions {

  /**
   * A plain String becomes Some, so its helpers always add the delimiters.
   */
  implicit class StringExtension(s: String) extends OptionStringExtension(Some(s))

  implicit class OptionStringExtension(s: Option[String]) {

    def withPrefix(prefix: String): String = s.fold("")(prefix + _)

    def withSuffix(suffix: String): String = s.fold("")(_ + suffix)

    def withDelimiters(prefix: String, suffix: String): String =
      s.fold("")(prefix + _ + suffix)

    def withDelimiters(delim: String): String = withDelimiters(delim, delim)

    def orBlank: String = s.getOrElse("")
  }
}
