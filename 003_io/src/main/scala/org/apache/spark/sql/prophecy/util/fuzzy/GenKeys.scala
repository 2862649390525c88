/*
 * Builds Spark column expressions that turn string columns into fuzzy-matching keys. The key type
 * is fixed when a GenKeys is built, and run wraps the given column in the matching UDF. That UDF
 * yields either Double Metaphone primary and alternate keys, per word or whole string, or the
 * string's digits reversed. The UDF reads its GenKeysTypeConfig settings on each call.
 */
package org.apache.spark.sql.prophecy.util.fuzzy
import org.apache.commons.codec.language.DoubleMetaphone
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.udf
import org.apache.commons.codec.language.Soundex
import org.apache.spark.sql.prophecy.util.fuzzy.enums.GenKeysType

case class GenKeys(genKeyType: GenKeysType.GenKeysType, genKeysTypeConfig: GenKeysTypeConfig) {

  val soundexUDF = udf((input: String) => {
    if (input != null && input.nonEmpty) {
      val soundex = new Soundex()
      soundex.soundex(input)
    } else {
      null
    }
  })

  private val doubleMetaphoneUDF = udf((input: String) => {
    // The words are uppercased before the lookup, so only uppercase skip words can match.
    val stopwords = genKeysTypeConfig.skipWords.toSet

    if (input != null && input.nonEmpty) {
      val metaphone = new DoubleMetaphone()
      metaphone.setMaxCodeLen(genKeysTypeConfig.maxKeyLength)
      if (genKeysTypeConfig.genKeysForEachWord) {
        // With ignoreSingleWords, "JOHN A SMITH" drops "A", leaving two keys joined by a space in
        // each tuple field.
        var words = input.split("\\s+").filter(word => !stopwords.contains(word.toUpperCase()))
        if (genKeysTypeConfig.ignoreSingleWords)
          words = words.filter(word => word.length > 1)

        val metaphoneKeys = words.map(word => metaphone.doubleMetaphone(word))
        val metaphoneAlternateKeys = words.map(word => metaphone.doubleMetaphone(word, true))
        (metaphoneKeys.mkString(" "), metaphoneAlternateKeys.mkString(" "))
      } else {
        val primaryKey = metaphone.doubleMetaphone(input)
        val alternateKey = metaphone.doubleMetaphone(input, true)
        (primaryKey, alternateKey)
      }
    } else {
      // Return nulls for empty or null input
      (null, null)
    }
  })

  def run(column: Column): Column = genKeyType match {
    case GenKeysType.DOUBLE_METAPHONE   => doubleMetaphoneUDF(column)
    case GenKeysType.DIGIT_ONLY_REVERSE => digitsOnlyKeyUDF(reverse = true)(column)
    // Any other type throws as soon as run is called, before any query runs.
    case _                              => throw new Exception(s"Unknown genKeyType  $genKeyType")
  }

  private def digitsOnlyKeyUDF(reverse: Boolean) = udf((inputString: String) => {
    if (inputString == null) {
      null
    } else {
      // Extract only digit characters from the input string
      val digitsOnly = "\\d+".r.findAllIn(inputString).mkString("")

      if (reverse) digitsOnly.reverse else digitsOnly
    }
  })

}

case class GenKeysTypeConfig(genKeysForEachWord: Boolean,
                             skipWords: Seq[String],
                             maxKeyLength: Int,
                             ignoreSingleWords: Boolean
                            ) {}
