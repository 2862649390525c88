/*
 * Maps unit-test specs to and from Play JSON: a list of test cases that each name a test class, a
 * data file and an output port, and per-test data tables keyed by port. Reading `TestCasesData`
 * hands each entry to `TestCaseDataFormat`, which hands each non-null port value to
 * `TestCaseDataDFFormat`. `TestCaseDataDF` and `TestCasesData` also override `toString` to print
 * indented JSON-like text built by hand rather than through the formats.
 */
package io.prophecy.libs.unittesting

import org.apache.commons.lang3.StringEscapeUtils
import play.api.libs.json.{
  Format,
  JsArray,
  JsBoolean,
  JsNull,
  JsNumber,
  JsObject,
  JsResult,
  JsString,
  JsSuccess,
  JsValue,
  Json
}

object TestsSpecsSchema {
  case class TestCase(test: String, dataFile: String, outPort: String = "out") {

    /**
     * For test "a.b.MyTest" this returns ("a.b", "MyTest"); a name with no dot gives an empty
     * package string.
     */
    def getPackageClassNames: (String, String) = {
      val splits = test.split('.')
      // the last segment is the class name, the rest is the package
      val className = splits.last

      val packageName = splits.dropRight(1).mkString(".")
      (packageName, className)
    }
  }

  case class TestCases(tests: List[TestCase])

  /**
   * WithDefaultValues lets a JSON test case without "outPort" read as "out" instead of failing.
   */
  implicit val testCaseRead: Format[TestCase] = Json.using[Json.WithDefaultValues].format[TestCase]
  implicit val testCasesRead: Format[TestCases] = Json.format[TestCases]

  case class TestCaseDataDF(columns: List[String], values: List[List[Any]]) {

    /**
     * Strings are Java-escaped and quoted, numbers and booleans print bare, and null prints as
     * null, so the output stays valid JSON text.
     */
    private def wrapValue(value: Any): String = value match {
      case v: String                    => "\"" + StringEscapeUtils.escapeJava(v) + "\""
      case null                         => "null"
      case v @ (_: Number | _: Boolean) => v.toString
      // Any other value is quoted through its toString; the recursion stops after one step because
      // the argument is then a String, or null.
      case v                            => wrapValue(v.toString)
    }

    override def toString(): String = {

      val valuesString = values
        .map("[" + _.map(wrapValue).mkString(", ") + "]")
        .mkString(",\n          ")

      s"""{
         |        "columns": [${columns.map("\"" + _ + "\"").mkString(", ")}],
         |        "values": [
         |          ${valuesString}
         |        ]
         |      }""".stripMargin
    }
  }

  implicit object TestCaseDataDFFormat extends Format[TestCaseDataDF] {

    override def writes(o: TestCaseDataDF): JsValue = {
      Json.obj(
        "columns" -> JsArray(o.columns.map(JsString(_)).toIndexedSeq),
        "values" -> JsArray(
          o.values.map(row => {
            // Only String, Int, BigDecimal, Double, Boolean and null cells match; any other cell
            // type throws a MatchError. A Double is widened to BigDecimal, so 1.5 becomes
            // JsNumber(1.5).
            JsArray(row.map {
              case str: String     => JsString(str)
              case num: Int        => JsNumber(num)
              case num: BigDecimal => JsNumber(num)
              case num: Double     => JsNumber(BigDecimal(num))
              case bool: Boolean   => JsBoolean(bool)
              case null            => JsNull
            }.toIndexedSeq)
          }).toIndexedSeq
        )
      )
    }

    /**
     * Every number comes back as a BigDecimal, so a cell written from Int 3 reads back as
     * BigDecimal(3). A missing "columns" or "values" field, or a JSON object inside a row, throws
     * instead of returning a JsError.
     */
    override def reads(json: JsValue): JsSuccess[TestCaseDataDF] = {

      val columns = (json \ "columns").get match {
        case JsArray(values) => values.map(_.as[JsString].value).toList
      }

      val values = (json \ "values").get match {
        case JsArray(rows) =>
          rows.map {
            case JsArray(values) =>
              values.map {
                case JsString(str)   => str
                case JsNumber(num)   => num
                case JsBoolean(bool) => bool
                case JsNull          => null
              }.toList
          }.toList
      }

      JsSuccess(TestCaseDataDF(columns, values))
    }
  }

  case class TestCaseData(data: Map[String, Option[TestCaseDataDF]],
                          name:   String
                         )

  case class TestCasesData(tests: List[TestCaseData]) {

    private def testPortToString(
      test: (String, Option[TestCaseDataDF])
    ): String = {
      // A port with no data prints as "port": null, because orNull turns None into null before
      // interpolation.
      s"""      "${test._1}": ${test._2.orNull}""".stripMargin
    }

    private def testToString(test: Map[String, Option[TestCaseDataDF]]): String = {
      s"""    {
         |${test.map(testPortToString).mkString(", \n")}
         |    }""".stripMargin
    }

    override def toString(): String = {
      s"""{
         |  "tests": [
         |${tests.map(test => testToString(test.data)).mkString(",\n")}
         |  ]
         |}""".stripMargin
    }
  }

  implicit object TestCaseDataFormat extends Format[TestCaseData] {

    override def writes(o: TestCaseData): JsValue = {
      Json.obj(
        "name" -> JsString(o.name),
        "data" -> JsObject(o.data.toSeq.map {
          case (port, df) =>
            port -> {
              // A port with no table is written as an explicit JSON null, which reads turns back
              // into None.
              df match {
                case Some(v) => TestCaseDataDFFormat.writes(v)
                case None    => JsNull
              }
            }
        })
      )
    }

    override def reads(json: JsValue): JsResult[TestCaseData] = {
      JsSuccess(
        TestCaseData(
          data = (json \ "data").get.as[JsObject].value.map {
            case (port, df) =>
              port -> {
                df match {
                  case JsNull => None
                  case _      => Some(df.as[TestCaseDataDF])
                }
              }
          }.toMap,
          name = (json \ "name").get.as[JsString].value
        )
      )
    }
  }

  implicit object TestCasesDataFormat extends Format[TestCasesData] {

    override def writes(o: TestCasesData): JsValue = {
      Json.obj(("tests", JsArray(o.tests.map(TestCaseDataFormat.writes).toIndexedSeq)))
    }

    /**
     * A missing or non-array "tests" field throws a JsResultException from as.
     */
    override def reads(json: JsValue): JsResult[TestCasesData] = {
      JsSuccess(
        TestCasesData(
          ((json \ "tests").as[JsArray].value.map(_.as[TestCaseData])).toList
        )
      )
    }
  }

}
