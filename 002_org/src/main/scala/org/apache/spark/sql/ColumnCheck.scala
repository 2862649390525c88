package org.apache.spark.sql

import com.amazon.deequ.checks.Check

/**
 * The function gets the Check built so far and a column name, and returns the Check with this
 * constraint added. Callers must keep the returned Check, since that is where the constraint
 * lives.
 */
case class ColumnCheck(checkFunction: (Check, String) => Check)

object ColumnCheck {
  // Maximum cardinality of bins for check hasNumberOfDistinctValues
  val MaximumBins = 1000

  /**  This check is satisfied if a minimum percentage of values in a dataset are non-null.
   * @param v a bounds specifying min/max values that the percentage of non-null values must satisfy
   */
  def hasNonNullValueRatio(v: CheckValue[Double]): ColumnCheck =
    // getFunction supplies the assertion on the measured ratio, and getDescription is attached as
    // the hint shown when it fails.
    ColumnCheck((c, col) => c.hasCompleteness(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if a minimum percentage of values in a dataset are unique.
   * @param v a bounds specifying min/max values that the percentage of unique values must satisfy
   */
  def hasUniqueValueRatio(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasUniqueness(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if a minimum percentage of values in a dataset are distinct.
   * @param v a bounds specifying min/max values that the percentage of distinct values must satisfy
   */
  def hasDistinctValuesRatio(v: CheckValue[Double]): ColumnCheck =
    // hasDistinctness takes a sequence of columns, so the single column is wrapped in a
    // one-element Seq.
    ColumnCheck((c, col) => c.hasDistinctness(Seq(col), v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if a minimum percentage of values in a dataset are non-negative.
   * @param v a bounds specifying min/max non-negative values
   */
  def hasNonNegativeValueRatio(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.isNonNegative(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if a minimum percentage of values in a dataset are positive (greater than 0).
   * @param v a bounds specifying min/max positive values
   */
  def hasPositiveValueRatio(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.isPositive(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if all string values in a dataset have a minimum length.
   * @param v a bounds specifying min string length values
   */
  def hasMinStringLength(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasMinLength(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if all string values in a dataset have at most a maximum length.
   * @param v a bounds specifying max string length values
   */
  def hasMaxStringLength(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasMaxLength(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the minimum among all values in a dataset at least a minimum.
   * @param v a bounds specifying min values
   */
  def hasMinValue(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasMin(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the maximum among all values in a dataset at most a maximum.
   * @param v a bounds specifying max values
   */
  def hasMaxValue(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasMax(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the average of all values in a dataset is between a min and a max value.
   * @param v a bounds specifying the min/max values of the average
   */
  def hasMeanValue(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasMean(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the sum of the values in a dataset is between a min and a max value.
   * @param v a bounds specifying the min/max values of the sum
   */
  def hasSumValue(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasSum(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the standard deviation of the values in a dataset is between a min and a max value.
   * @param v a bounds specifying the min/max values of the standard deviation
   */
  def hasStandardDeviationValue(v: CheckValue[Double]): ColumnCheck =
    ColumnCheck((c, col) => c.hasStandardDeviation(col, v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if the approximate number of distinct values in a dataset is between a min and max value.
   * @param v an interval specifying the min/max number of distinct values allowed in the column
   */
  def hasNumberOfDistinctValues(v: CheckValue[Long]): ColumnCheck =
    // No binning function is passed, so every raw value counts as its own bin; MaximumBins caps
    // the bins the histogram may hold for this check.
    ColumnCheck((c, col) =>
      c.hasNumberOfDistinctValues(col, v.getFunction, None, ColumnCheck.MaximumBins, Some(v.getDescription)))

  /**  This check is satisfied if the fraction of values in a dataset containing credit card numbers is contained
   * within the provided bounds.
   * @param v a bounds specifying the min/max ratio of credit card values
   */
  def hasCreditCardNumberRatio(v: CheckValue[Double]): ColumnCheck =
    // Unlike the ratio checks above, no description is passed here, so a failing constraint
    // carries no hint text built from the bounds.
    ColumnCheck((c, col) => c.containsCreditCardNumber(col, v.getFunction))

  /**  This check is satisfied if the fraction of values in a dataset containing email addresses is contained
   * within the provided bounds.
   * @param v a bounds specifying the min/max ratio of email addresses
   */
  def hasEmailRatio(v: CheckValue[Double]): ColumnCheck =
    // As with the credit card check, no hint is attached to this constraint.
    ColumnCheck((c, col) => c.containsEmail(col, v.getFunction))

  /**  This check is satisfied if the fraction of values in a dataset containing URLs is contained
   * within the provided bounds.
   * @param v a bounds specifying the min/max ratio of URL values
   */
  def hasURLRatio(v: CheckValue[Double]): ColumnCheck =
    // No hint is attached to this constraint.
    ColumnCheck((c, col) => c.containsURL(col, v.getFunction))

  /**  This check is satisfied if the fraction of values in a dataset containing social security numbers is contained
   * within the provided bounds.
   * @param v a bounds specifying the min/max ratio of social security numbers
   */
  def hasSocialSecurityNumberRatio(v: CheckValue[Double]): ColumnCheck =
    // No hint is attached to this constraint.
    ColumnCheck((c, col) => c.containsSocialSecurityNumber(col, v.getFunction))

  /**  This check is satisfied if the fraction of values in a dataset matching a regular expression is contained
   * within the provided bounds.
   * @param v a bounds specifying the min/max ratio of matching values
   * @param patternName a name for the pattern that is being matched
   * @param pattern a regular expression
   */
  def hasRegexMatchRatio(patternName: String, pattern: scala.util.matching.Regex, v: CheckValue[Double]): ColumnCheck =
    // patternName becomes the constraint's name and the bounds description its hint, so both show
    // up in a failure report.
    ColumnCheck((c, col) => c.hasPattern(col, pattern, v.getFunction, Some(patternName), Some(v.getDescription)))

  /**
   * This check is satisfied if the fraction of data that conforms to the specified data type
   * is contained within the provided bounds.
   * @param dType data type to check against
   * @param v fractional bounds on data conforming to the data type
   */
  def hasDataTypeMatchRatio(dType: CheckValue.DataTypes.Value, v: CheckValue[Double]): ColumnCheck =
    // The DataTypes enum value is mapped to the type Deequ's hasDataType accepts before the check
    // is built.
    ColumnCheck((c, col) =>
      c.hasDataType(col, CheckValue.toConstrainableDataType(dType), v.getFunction, Some(v.getDescription)))

  /**  This check is satisfied if all values in a dataset are contained in a given set of values.
   * @param allowedValues an array of values that are allowed to be present in the column
   */
  def isContainedInSet(allowedValues: Array[String]): ColumnCheck =
    // No assertion is given, so Deequ's default applies and the full fraction of checked values
    // must be in the set, not just most of them.
    ColumnCheck((c, col) => c.isContainedIn(col, allowedValues))

  /**  This check is satisfied if the fraction of values that are contained in a given set is within
   * the given bounds
   * @param allowedValues an array of values that are allowed to be present in the column
   * @param v fractional bounds on containment in the given set
   */
  def isContainedInSetWithRatio(allowedValues: Array[String], v: CheckValue[Double]): ColumnCheck =
    // Here the bounds assertion replaces that default, so a partial fraction such as 0.95 can
    // pass.
    ColumnCheck((c, col) => c.isContainedIn(col, allowedValues, v.getFunction))

  /**  This check is satisfied if all values are in a certain range.
   * @param lowerBound lower bound of the allowed range
   * @param upperBound upper bound of the allowed range
   * @param includeLowerBound is a tight lower bound required
   * @param includeUpperBound is a tight upper bound required
   */
  def isContainedInRange(
                          lowerBound: Double,
                          upperBound: Double,
                          includeLowerBound: Boolean = true,
                          includeUpperBound: Boolean = true): ColumnCheck =
    // Both bounds are inclusive by default. With range 0 to 10 and includeUpperBound false, a
    // value of 10 fails while 9.99 passes.
    ColumnCheck((c, col) =>
      c.isContainedIn(col, lowerBound, upperBound, includeLowerBound, includeUpperBound
      )
    )
}
