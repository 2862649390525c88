/*
 * Turns sample Spark DataFrames into a test fixture and a generated ScalaTest suite, written under
 * a base path on a Hadoop file system. The short overload caps each DataFrame's rows and names its
 * ports; the full overload collects rows into TestCaseDataDF values. It then writes the fixture
 * file and hands the same per-port triples to generateUnitTestsScala, which assembles the suite's
 * source text from prepareDfAssignments and schemaDataGeneratorDefToString. One FileSystem
 * instance is shared by every write and released by close().
 */
package io.prophecy.libs.unittesting

import io.prophecy.libs.unittesting.TestsSpecsSchema._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.DataFrame

import java.io.{BufferedWriter, Closeable, OutputStreamWriter}

/**
 * Both output files are written relative to path: the fixture goes under test/resources and the
 * suite goes under test/scala/graph.
 */
class UnitTestsGenerator(val path: String = "hdfs:///tmp/unit-tests/")
    extends Closeable {
  /**
   * newInstance returns a fresh, uncached FileSystem for the path's scheme, so close() releases
   * only this generator's handle.
   */
  private val fileSystem: FileSystem =
    FileSystem.newInstance(new Path(path).toUri, new Configuration())

  /**
   * Derives port names from the DataFrame counts and delegates to the full overload; limit None
   * keeps every row.
   */
  def generateUnitTests(name: String,
                        inputs: Seq[DataFrame],
                        outputs: Seq[DataFrame],
                        limit: Option[Int] = Some(10)): Unit = {
    // Capping rows matters because each DataFrame is later fully collected to the driver; with the
    // default, at most 10 rows per port.
    val limitedInputs  = limit.map(limit => inputs.map(_.limit(limit))).getOrElse(inputs)
    val limitedOutputs = limit.map(limit => outputs.map(_.limit(limit))).getOrElse(outputs)
    // A single DataFrame gets the bare port "in"; several are numbered from zero, so three inputs
    // give in0, in1 and in2, and zero inputs give no ports.
    val inputPorts = if (limitedInputs.size == 1) {
      List("in")
    } else {
      limitedInputs.view.zipWithIndex.map {
        case (_, idx) => s"in$idx"
      }.force
    }
    val outputPorts = if (limitedOutputs.size == 1) {
      List("out")
    } else {
      limitedOutputs.view.zipWithIndex.map {
        case (_, idx) => s"out$idx"
      }.force
    }
    generateUnitTests(name, limitedInputs, inputPorts, limitedOutputs, outputPorts)
  }

  /**
   * Ports pair with DataFrames by position through zip, so surplus entries in the longer sequence
   * are silently dropped.
   */
  def generateUnitTests(name: String,
                        inputs: Seq[DataFrame],
                        inputPorts: Seq[String],
                        outputs: Seq[DataFrame],
                        outputPorts: Seq[String]): Unit = {
    val inputsData    = createTestCaseDataDFs(inputPorts.zip(inputs), outputs)
    val outputsData   = createTestCaseDataDFs(outputPorts.zip(outputs), outputs)
    // Input and output test data go into one TestCaseData keyed by port; a port name appearing
    // twice keeps only its last entry in the map.
    val testCasesData = TestCasesData(List(TestCaseData((inputsData ++ outputsData).map {
      case (port, _, testCase) => port -> Some(testCase)
    }.toMap, name)))

    // Hadoop's create overwrites an existing file, so rerunning with the same name replaces that
    // fixture.
    val outputStream = fileSystem.create(new Path(path, s"test/resources/graph.$name.json"))
    val writer       = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))
    writer.write(testCasesData.toString)
    writer.close()

    // Runs only after the fixture writer is closed, reusing the already collected rows rather than
    // collecting again.
    generateUnitTestsScala(name, inputsData, outputsData)
  }

  /**
   * Emits one test per output port, and each test rebuilds every input DataFrame; for port out the
   * variables are dfOut and dfOutComputed.
   */
  private def generateUnitTestsScala(name: String,
                                     inputsData: Seq[(String, DataFrame, TestCaseDataDF)],
                                     outputsData: Seq[(String, DataFrame, TestCaseDataDF)]): Unit = {
    val dfInputs = prepareDfAssignments(inputsData).map(_._2).mkString("\n    ")
    val dfOutputs = prepareDfAssignments(outputsData).toMap
    // Each test calls a function named after the suite name with spark and the input DataFrames,
    // for example val (dfOut0Computed, dfOut1Computed) = name(spark, dfIn0, dfIn1).
    val tests = outputsData.map {
      case (outPort, _, outData) =>
        val computedVars =
          outputsData.map { case (port, _, _) => port -> s"df${port.capitalize}Computed" }.toMap
        // With several outputs the result is destructured as a tuple in port order; with one
        // output it binds a single variable.
        val computedVarsOutput = if (computedVars.size > 1) {
          s"(${outputsData.map { case (port, _, _) => computedVars(port) }.mkString(", ")})"
        } else {
          computedVars.values.head
        }
        val inParameters = inputsData.map {
          case (port, _, _) => s"df${port.capitalize}"
        }
          .mkString(", ")
        // The assertion selects only the sample's columns on both sides, so the comparison ignores
        // extra computed columns and column order.
        val outputColumns = outData.columns.map(column => s""""$column"""").mkString(", ")
        val columnNames   = outData.columns.mkString(", ")
        val computedOut   = computedVars(outPort)
        val dfOut         = dfOutputs(outPort)
        s"""test("Test $name for $outPort columns: $columnNames") {
           |    $dfInputs
           |    $dfOut
           |
           |    val $computedVarsOutput = $name(spark, $inParameters)
           |    assertDFEquals(df${outPort.capitalize}.select($outputColumns), $computedOut.select($outputColumns))
           |  }""".stripMargin
    }
    // Emits one <port>Df builder per port so the generated tests can call inDf, outDf and so on.
    val dfInputsGeneratorDef  = schemaDataGeneratorDefToString(inputsData)
    val dfOutputsGeneratorDef = schemaDataGeneratorDefToString(outputsData)

    val scalaTest =
      s"""package graph
         |
         |import com.holdenkarau.spark.testing.DataFrameSuiteBase
         |import io.prophecy.libs.BaseSparkTest
         |import io.prophecy.libs.SparkTestingUtils
         |import org.apache.spark.sql.types._
         |import org.apache.spark.sql.{DataFrame, Row}
         |import org.scalatest.FunSuite
         |import org.junit.runner.RunWith
         |import org.scalatest.junit.JUnitRunner
         |
         |@RunWith(classOf[JUnitRunner])
         |class ${name}Test extends BaseSparkTest {
         |  import sqlContext.implicits._
         |
         |  ${tests.mkString("\n\n  ")}
         |
         |  $dfInputsGeneratorDef
         |  $dfOutputsGeneratorDef
         |
         |  /**
         |   * Compares if two [[DataFrame]]s are equal, checks that the schemas are the same.
         |   * When comparing inexact fields uses tol.
         |   *
         |   * @param tol max acceptable tolerance, should be less than 1.
         |   */
         |  def assertDFEquals(expected: DataFrame, result: DataFrame, tol: Double = 0.0) {
         |    try {
         |      expected.rdd.cache
         |      result.rdd.cache
         |      assert("Length not Equal", expected.rdd.count, result.rdd.count)
         |
         |      val expectedIndexValue = expected.rdd.zipWithIndex().map { case (row, idx) => (idx, row) }
         |      val resultIndexValue   = result.rdd.zipWithIndex().map { case (row, idx) => (idx, row) }
         |
         |      val unequalRDD = expectedIndexValue
         |        .join(resultIndexValue)
         |        .filter { case (idx, (r1, r2)) => !SparkTestingUtils.rowEquals(r1, r2, tol) }
         |
         |      assertEmpty(unequalRDD.take(maxUnequalRowsToShow))
         |    } finally {
         |      expected.rdd.unpersist()
         |      result.rdd.unpersist()
         |    }
         |  }
         |}
         |
         |""".stripMargin

    // The suite file is named after name, and the generated class inside it is <name>Test.
    val outputStream = fileSystem.create(new Path(path, s"test/scala/graph/$name.scala"))
    val writer       = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))
    writer.write(scalaTest)
    writer.close()
  }

  /**
   * Collects every row of each DataFrame and splits it into column names and raw row values, which
   * are kept as returned by Row.get and can include null.
   */
  private def createTestCaseDataDFs(
    portDFs: Seq[(String, DataFrame)],
    outputDFs: Seq[DataFrame]
  ): Seq[(String, DataFrame, TestCaseDataDF)] =
    portDFs.map {
      case (port, df) =>
        val columnsValues = df
          .collect()
          .map { row =>
            row.schema.fields.zipWithIndex.map {
              case (field, idx) => field.name -> row.get(idx)
            }.toList
          }
          .toList
        // Column names come from the first row, so each DataFrame must yield at least one row or
        // head throws.
        val columns = columnsValues.head.map(_._1)
        val values  = columnsValues.map(_.map(_._2))
        (port, df, TestCaseDataDF(columns, values))
    }

  /**
   * Renders each port's fields as a val <port>Schema = StructType(...) definition, using
   * SchemaRow.toString for each field.
   */
  private def schemasToString(schemas: Seq[(String, List[SchemaRow])]): List[String] =
    schemas.toList.map {
      case (port, schema) =>
        s"""val ${port}Schema = StructType(List(
           |      ${schema.map(_.toString).mkString(",\n      ")}
           |    ))
           |""".stripMargin
    }

  /**
   * A field is marked required when its DataFrame field is not nullable.
   */
  private def schemaDataGeneratorDefToString(data: Seq[(String, DataFrame, TestCaseDataDF)]): String = {
    val schemas = data.map {
      case (port, df, testCase) =>
        // Column matching ignores case, so a sample column ID keeps a schema field named id.
        val usedColumns = testCase.columns.map(_.toLowerCase).toSet
        port -> df.schema.fields
          .filter(field => usedColumns.contains(field.name.toLowerCase))
          .map(field => SchemaRow(field.name, field.dataType.toString, !field.nullable))
          .toList
    }
    schemas.map {
      case (port, schema) =>
        // Every generated builder embeds the schema definitions of all ports in data, not just its
        // own.
        val schemasDefinitions = schemasToString(schemas).mkString("\n    ")
        // Each kept column gets an empty-string default, which the generated code appends for any
        // column the caller omits, while every column of the built DataFrame is typed StringType.
        val defaults           = schema.map(schemaRow => s""""${schemaRow.name}" → """"").mkString(",\n      ")
        s"""def ${port}Df(columns: Seq[String], values: Seq[Seq[String]]): DataFrame = {
           |    $schemasDefinitions
           |
           |    val defaults = Map[String, Any](
           |      $defaults
           |    )
           |
           |    val missingColumns = (defaults.keySet -- columns.toSet).toList
           |    val allColumns     = columns ++ missingColumns
           |    val allValues      = values.map { row ⇒ row ++ missingColumns.map(column ⇒ defaults(column)) }
           |
           |    val rdd    = spark.sparkContext.parallelize(allValues.map(values ⇒ Row.fromSeq(values)))
           |    val schema = StructType(allColumns.map(column ⇒ StructField(column, StringType)))
           |    val df     = spark.createDataFrame(rdd, schema)
           |
           |    df
           |  }
           |""".stripMargin
    }.mkString("\n\n  ")
  }

  /**
   * The type string is the Spark DataType's toString, for example StringType, and it is pasted
   * into the generated source as code.
   */
  case class SchemaRow(name: String, `type`: String, required: Boolean) {
    override def toString: String =
      s"""StructField("$name", ${`type`}, nullable = ${!required})"""
  }

  /**
   * Each value is rendered through string interpolation and quoted, so port in with columns a, b
   * and row (1, x) yields val dfIn = inDf(Seq("a", "b"), Seq(Seq("1", "x"))).
   */
  private def prepareDfAssignments(data: Seq[(String, DataFrame, TestCaseDataDF)]): Seq[(String, String)] =
    data.map {
      case (port, _, testCase) =>
        val columns = testCase.columns.map(column => s""""$column"""").mkString(", ")
        val values = testCase.values
          .map(values => s"Seq(${values.map(value => s""""$value"""").mkString(", ")})")
          .mkString(",\n      ")
        port -> s"""val df${port.capitalize} = ${port}Df(Seq($columns), Seq(
                    |      $values
                    |    ))""".stripMargin
    }

  /**
   * Write calls made after close() fail because they use the same FileSystem.
   */
  override def close(): Unit =
    fileSystem.close()

}
