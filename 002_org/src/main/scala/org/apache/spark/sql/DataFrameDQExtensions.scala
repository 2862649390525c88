/*
 * Adds runDqChecks to DataFrame: all DataCheck lists are flattened and folded in order onto one
 * Error-level Check, which deequ verifies against the frame, returning per-constraint results as a
 * DataFrame.
 */
package org.apache.spark.sql

import com.amazon.deequ.VerificationResult.checkResultsAsDataFrame
import com.amazon.deequ.checks.{Check, CheckLevel}
import com.amazon.deequ.VerificationSuite
import org.apache.spark.sql

object DataFrameDQExtensions {

  implicit class ExtendedDQDataFrame(df: DataFrame) {

    def runDqChecks(sparkSession: SparkSession, checks: List[DataCheck] *): sql.DataFrame = {

      val check = checks.toList.flatten
        .foldLeft(Check(CheckLevel.Error, "run data quality checks"))((prev, f) => {
          f.checkFunction(prev)
        })

      val verificationResult = VerificationSuite()
        .onData(df)
        .addCheck(check)
        .run()

      checkResultsAsDataFrame(sparkSession, verificationResult)
    }
  }

}
