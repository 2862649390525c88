/*
 * Upper-cases text and expands known abbreviations word by word using abbreviationDictionary, and
 * supplies a fixed set of frequent company words for the address field type.
 */
package org.apache.spark.sql.prophecy.util.fuzzy

object StringUtils {

  import enums.FieldType
  import enums.FieldType.FieldType

  def commonWords(fieldType: FieldType): Set[String] = {
    fieldType match {
      case FieldType.ADDRESS => Set(
        "INC",
        "CORPORATION",
        "CO",
        "LTD",
        "LLC",
        "COMPANY",
        "SERVICES",
        "DEPARTMENT"
      )
      // Only ADDRESS has a word set, so any other field type throws here.
      case _ => throw new Exception(s"Field type $fieldType not know")
    }
  }

  val abbreviationDictionary: Map[String, String] = Map(
    "CORP" -> "CORPORATION",
    "COMP" -> "COMPANY",
    "CO"   -> "COMPANY",
    "INC" -> "INCORPORATED"
  )

  def normalizeString(input: String): String = {
    if (input == null || input.isEmpty) input
    else {
      // Splitting on whitespace runs collapses gaps and drops trailing spaces, e.g. "acme  corp
      // inc" becomes "ACME CORPORATION INCORPORATED"; "Inc." stays "INC." because the dot blocks
      // the match.
      input
        .toUpperCase
        .split("\\s+")
        .map(word => abbreviationDictionary.getOrElse(word, word))
        .mkString(" ")
    }
  }
}
