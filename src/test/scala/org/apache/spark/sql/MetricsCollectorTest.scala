package org.apache.spark.sql

import java.io.{File, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner
import play.api.libs.json.{JsObject, Json}

@RunWith(classOf[JUnitRunner])
class MetricsCollectorTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  private def port(id: String) = Json.obj("id" -> id, "slug" -> id)
  private def gem(id: String, component: String, in: Seq[String], out: Seq[String]): JsObject =
    Json.obj("id" -> id, "component" -> component, "metadata" -> Json.obj("label" -> id, "slug" -> id),
      "ports" -> Json.obj("inputs" -> in.map(port), "outputs" -> out.map(port)))

  /** A pipeline package holding the workflow of a source "src" feeding a reformat "ref". */
  private lazy val pipelinePackage: String = {
    val workflow = Json.obj(
      "metainfo" -> Json.obj("id" -> "p", "language" -> "scala", "fabricId" -> "f"),
      "processes" -> Json.obj("src" -> gem("src", "Source", Nil, Seq("o1")), "ref" -> gem("ref", "Reformat", Seq("i2"), Seq("o2"))),
      "connections" -> Json.arr(Json.obj("id" -> "e1", "source" -> "src", "sourcePort" -> "o1", "target" -> "ref", "targetPort" -> "i2")),
      "ports" -> Json.obj("inputs" -> Json.arr(), "outputs" -> Json.arr()))
    val file = File.createTempFile("pipeline", ".zip")
    val zip = new ZipOutputStream(new FileOutputStream(file))
    zip.putNextEntry(new ZipEntry(MetricsCollector.WorkflowJsonFileName))
    zip.write(workflow.toString.getBytes("UTF-8"))
    zip.close()
    file.getPath
  }

  private def interim(df: DataFrame, component: String, port: String): DataFrame =
    Dataset.ofRows(spark, Interim(InterimOutputHive2("s"), "graph", component, port, "dummy", 5, df.logicalPlan, runId = None))

  /** Runs a two-interim pipeline under MetricsCollector.instrument, with body at its end. */
  private def run(pipelineId: String)(body: => Unit): Unit = {
    spark.conf.set(MetricsCollector.SparkConfServiceUrlKey, "ws://127.0.0.1:9/eventws")
    spark.conf.set(MetricsCollector.SparkConfPipelinePackageKey, pipelinePackage)
    MetricsCollector.initializeMetrics(spark)
    try MetricsCollector.instrument(spark, pipelineId) {
      val source = interim((1 to 6).toDF("n"), "src", "o1")
      interim(source.filter($"n" > 2), "ref", "o2").collect()
      spark.sparkContext.listenerBus.waitUntilEmpty()
      body
    } finally spark.conf.unset(MetricsCollector.SparkConfServiceUrlKey)
  }

  private def pipelineRuns(pipelineId: String) =
    spark.table("prophecy_default.pipeline_runs").where($"pipeline_uri" === pipelineId)

  test("instrument stores the run, its component runs and their interims in Hive tables") {
    run("pipelines/stored")(())
    val runRow = pipelineRuns("pipelines/stored").select("uid", "status", "time_taken", "rows_read").collect().toList
    assert(runRow.size == 1 && runRow.head.getString(1) == "SUCCEEDED" && !runRow.head.isNullAt(2))
    assert(runRow.head.getLong(3) == 6L)
    val components = spark.table("prophecy_default.component_runs").where($"pipeline_run_uid" === runRow.head.getString(0))
      .select("component_uri", "interim_out_port", "records").as[(String, String, Option[Long])].collect().toSet
    assert(components.map(c => c._2 -> c._3) == Set("o1" -> Some(6L), "o2" -> Some(4L)))
    assert(spark.table("prophecy_default.interims").where($"interim".contains("\"port\":\"o2\"")).count() == 1)
  }

  test("a failing pipeline is stored with the failed status") {
    intercept[IllegalStateException](run("pipelines/failed")(throw new IllegalStateException("broken")))
    assert(pipelineRuns("pipelines/failed").select("status").as[String].collect().toList == List("FAILED"))
  }
}
