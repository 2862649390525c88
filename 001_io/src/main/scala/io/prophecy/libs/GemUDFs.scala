package io.prophecy.libs

import org.apache.spark.sql.functions.udf
import scala.util.matching.Regex

object GemUDFs {
  /**
   * The tuple result becomes a struct column with fields _1 (check name) and _2 (column).
   */
  lazy val udf_extract_check_and_column = udf(
    (constraintStr: String) => {
      // Extract checkName from Constraint Mapping
      val constraintMapping = Map(
        "CompletenessConstraint"      -> "Completeness Check",
        "SizeConstraint"              -> "Row Count Check",
        "UniquenessConstraint"        -> "Uniqueness Check",
        "HistogramBinConstraint"      -> "Distinct Count Check",
        "AnalysisBasedConstraint"     -> "Data Type Check",
        "MaxLengthConstraint"         -> "Min-Max Length Check",
        "SumConstraint"               -> "Total Sum Check",
        "MeanConstraint"              -> "Mean Value Check",
        "StandardDeviationConstraint" -> "Standard Deviation Check",
        "ComplianceConstraint"        -> ""
      )

      // Match constraint name and its following string
      val compliancePatterns = Map(
        "is non-negative"             -> "Non Negative Value Check",
        "is positive"                 -> "Positive Value Check",
        "contained in"                -> "Lookup Check",
        "is greater than or equal to" -> "Greater Than Or Equal To Check",
        "is greater than"             -> "Greater Than Check",
        "is less than or equal to"    -> "Less Than Or Equal To Check",
        "is less than"                -> "Less Than Check"
      )

      val extendedCompliancePatterns = Map(
        "is less than or equal to"    -> "_lte_const",
        "is less than"                -> "_lt_const",
        "is greater than or equal to" -> "_gte_const",
        "is greater than"             -> "_gt_const"
      )

      // Map for extended compliance patterns to check names with suffix
      val extendedCheckNamesWithSuffix = Map(
        "is less than or equal to"    -> "Column To Constant Value Less Than Or Equal To Check",
        "is less than"                -> "Column To Constant Value Less Than Check",
        "is greater than or equal to" -> "Column To Constant Value Greater Than Or Equal To Check",
        "is greater than"             -> "Column To Constant Value Greater Than Check"
      )

      // Map for extended compliance patterns to check names without suffix
      val extendedCheckNamesWithoutSuffix = Map(
        "is less than or equal to"    -> "Column To Column Less Than Or Equal To Check",
        "is less than"                -> "Column To Column Less Than Check",
        "is greater than or equal to" -> "Column To Column Greater Than Or Equal To Check",
        "is greater than"             -> "Column To Column Greater Than Check"
      )

      // pattern to extract the constraint type (word characters ending in "Constraint") and the column text after its opening brackets
      val pattern     = new Regex("(\\w+Constraint)\\((?:\\w+)?\\((?:List\\()?([^\\),]*)")
      // Group 2 stops at the first ')' or ','. So
      // "UniquenessConstraint(Uniqueness(List(id),None))" gives type "UniquenessConstraint" and
      // column "id".
      val matchResult = pattern.findFirstMatchIn(constraintStr)

      if (matchResult.isDefined) {
        val constraintType = matchResult.get.group(1)
        var columnName     = matchResult.get.group(2).trim

        // Unknown types keep their raw name. ComplianceConstraint stays empty unless a pattern
        // below matches.
        var checkName = constraintMapping.getOrElse(constraintType, constraintType)

        // If it's a ComplianceConstraint, look for additional patterns
        if (constraintType == "ComplianceConstraint") {
          compliancePatterns.foreach {
            case (key, value) =>
              // Each hit cuts the key and everything after it from columnName, so a key lying
              // later in the text can no longer match. With seven entries, this map does not
              // iterate in insertion order.
              if (columnName.contains(key)) {
                checkName = value
                columnName = columnName.replaceAll(s"\\s*${Regex.quote(key)}.*", "").trim
              }
          }

          extendedCompliancePatterns.foreach {
            case (key, suffix) =>
              // This tests the whole constraintStr, and a key is skipped when a longer key that
              // begins with it also occurs there. This four-entry map keeps insertion order, and
              // the last hit sets checkName.
              if (constraintStr.contains(key) && !extendedCompliancePatterns.keys.exists(k => k != key && k.startsWith(key) && constraintStr.contains(k))) {
                if (constraintStr.contains(suffix)) {
                  checkName = extendedCheckNamesWithSuffix.getOrElse(key, key)
                } else {
                  checkName = extendedCheckNamesWithoutSuffix.getOrElse(key, key)
                }
                columnName = columnName.replaceAll(s"\\s*${Regex.quote(key)}.*${Regex.quote(suffix)}?", "").trim
              }
          }
        }
        // "SizeConstraint(Size(None))" yields column "None", which is reported as empty.
        if (columnName == "None") {
          columnName = ""
        }
        // Return a tuple with checkName and columnName
        (checkName, columnName)
      } else {
        // If constraintType can't be extracted, return the original string as checkName and null as columnName
        (constraintStr, null)
      }
    }
  )

}
