/*
 * Builds Spark columns of random values for generating synthetic data from a config keyed by type
 * spec. addRandomColumns first flattens the config into a name-to-spec map, then turns each spec
 * into a column through createRandomColumn, recursing on "json" entries to build nested structs.
 * createRandomColumn parses the spec strings and uses randomIntColumn and randomStringColumn for
 * integers, timestamps, dates and text.
 */
package org.apache.spark.sql.prophecy.util

import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.Column

import scala.collection.mutable
import scala.util.Random

object DataUtils {

  /**
   * Scales rand() from [0,1) onto the span and rounds, so both start and end can be produced; if
   * start exceeds end, the same range is simply walked in reverse.
   */
  def randomIntColumn(start: Int, end: Int): Column =
    round(rand() * (end - start) + lit(start)).cast(IntegerType)

  /**
   * Length is minLength plus nextInt(maxLength - minLength), so it lies in [minLength, maxLength -
   * 1]; nextInt throws when the two bounds are equal.
   */
  def randomStringColumn(minLength: Int, maxLength: Int) = udf(() => {
    Random
      .alphanumeric
      .filter(_.isLetter)
      .take(minLength + Random.nextInt(maxLength - minLength))
      .mkString
  })

  def createRandomColumn(colType: String): Column = {
    colType match {
      case "numeric" => rand()
      case "datetime" => from_unixtime(randomIntColumn((System.currentTimeMillis / 1000).toInt, 1262284200))
      case "date" => to_date(from_unixtime(randomIntColumn((System.currentTimeMillis / 1000).toInt, 1262284200)))
      case txt if txt.startsWith("rand_int") =>
        val PatternStartTuple = """.*\((.*?),.*""".r
        val PatternEndTuple = """.*,(.*?)\)""".r
        // For "rand_int(5, 10)" the patterns capture "5" and " 10", trimmed to 5 and 10; a spec
        // that doesn't match throws a MatchError.
        val PatternStartTuple(start) = txt
        val PatternEndTuple(end) = txt
        randomIntColumn(start.trim.toInt, end.trim.toInt)
      case txt if txt.startsWith("string") =>
        val PatternTupleValue = """.*\((.*?)\).*""".r
        val PatternTupleValue(strLength) = txt
        randomStringColumn(0, strLength.trim.toInt)()
      case "boolean" => when(rand() > 0.5, true).otherwise(false)
      case "id" => randomStringColumn(0, 20)()
      case _ => throw new Exception("colType is incorrect")
    }
  }

  def addRandomColumns(dataConfig: mutable.Map[String, Any]): List[Column] = {
    val colMap = mutable.Map[String, Any]()

    dataConfig.foreach(dataConfigObj => {
      val colType = dataConfigObj._1
      // "rand_int(1, 5)" becomes "rand_int_1_5_", so its generated columns are named
      // "rand_int_1_5__col_num_1" and so on.
      val colTypeFinal = colType.replace("(", "_").replace(")", "_").replace(", ", "_").replace(",", "_").replace("__", "_")
      dataConfigObj._2 match {
        case numCols: BigInt => for (i <- 1 to numCols.toInt) {
          colMap += (colTypeFinal + "_col_num_" + i -> mutable.Map("type" -> colType))
        }
        case colList: List[Any] => {
          // Adding columns listed by name
          if (colList.headOption.exists(_.isInstanceOf[String])) {
            colList.foreach(colName => colMap += (colName.asInstanceOf[String] -> mutable.Map("type" -> colType)))
          }

          // Adding columns for JSON
          if (colList.headOption.exists(_.isInstanceOf[Map[String, Any]]) || colList.headOption.exists(_.isInstanceOf[mutable.Map[String, Any]])) {
            var idx = 0
            colList.foreach(jsonConfig => {
              idx += 1
              // Copied into a mutable map because the second pass casts the "value" to mutable.Map
              // before recursing.
              val finalJsonConfig = mutable.Map[String, Any]() ++ jsonConfig.asInstanceOf[scala.collection.Map[String, Any]]
              colMap(colTypeFinal + "_col_num_" + idx) = mutable.Map("type" -> colType, "value" -> finalJsonConfig)
            })
          }
        }
        case _ => throw new Exception("Data Config not being used correctly")
      }
    })

    val finalColList = mutable.ListBuffer[Column]()

    // colMap is a hash map, so column order need not follow the config, and a repeated name keeps
    // only its last spec.
    colMap.foreach(colWithConfig => {
      val colName = colWithConfig._1
      val colObj = colWithConfig._2.asInstanceOf[mutable.Map[String, Any]]
      val colType = colObj("type").asInstanceOf[String]
      if (colType == "json") {
        val listOfCols = addRandomColumns(colObj("value").asInstanceOf[mutable.Map[String, Any]])
        finalColList += struct(listOfCols: _*).alias(colName)
      } else {
        finalColList += createRandomColumn(colType).alias(colName)
      }
    })

    finalColList.toList
  }

}
