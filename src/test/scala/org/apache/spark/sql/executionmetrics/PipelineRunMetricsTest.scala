/*
 * Runs small pipelines under MetricsCollector on the shared session and reads the recorded
 * pipeline runs, component runs and interims back through the services and DAO, for Hive and Delta
 * stores. packageWith zips a workflow whose Reformat gems p1 and p2 match the components that
 * twoInterims tags. runPipeline sets the collector's conf keys, calls initializeMetrics before
 * instrument, and unsets the keys in a finally so no run leaks settings into the next test. Each
 * test uses its own database suffix, so their tables stay apart.
 */
package org.apache.spark.sql.executionmetrics

import io.prophecy.libs._
import io.prophecy.libs.jsonrpc.{Filters, MetricsTableNames}
import org.apache.spark.sql.executionmetrics.componentruns.ComponentRunService
import org.apache.spark.sql.executionmetrics.evolutions.{MetricsStorageInitializer, MetricsStore}
import org.apache.spark.sql.executionmetrics.interims.InterimsTable
import org.apache.spark.sql.executionmetrics.pipelineruns.{PipelineRunsDAO, PipelineRunsService}
import org.apache.spark.sql.{DataFrame, InterimOutputHive2, MetricsCollector, SparkTestSession}
import org.apache.spark.sql.MetricsCollector._
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner
import play.api.libs.json.Json
import play.api.libs.json.Json.JsValueWrapper

import java.nio.file.{Files, Paths}
import java.sql.Timestamp
import java.util.zip.{ZipEntry, ZipOutputStream}

@RunWith(classOf[JUnitRunner])
class PipelineRunMetricsTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  private val pipeline = "pipelines/metrics"
  private val user = "tester"

  /**
   * Each output port id is the node id plus out, the same port id interim passes, so each
   * component's interim can be matched to its gem's port.
   */
  private def node(id: String) = Json.obj("id" -> id, "component" -> "Reformat",
    "metadata" -> Json.obj("label" -> id, "slug" -> id),
    "ports" -> Json.obj("inputs" -> Json.arr(), "outputs" -> Json.arr(Json.obj("id" -> s"${id}out", "slug" -> "out"))))

  /** A pipeline package under target/ whose workflow holds the Reformat gems p1 and p2, and the given nodes. */
  private def packageWith(nodes: (String, JsValueWrapper)*): String = {
    // fabricId 7 is the value the run sets and checkRun expects back as fabric_uid.
    val workflow = Json.obj("metainfo" -> Json.obj("id" -> pipeline, "language" -> "scala", "fabricId" -> "7"),
      "processes" -> Json.obj(Seq[(String, JsValueWrapper)]("p1" -> node("p1"), "p2" -> node("p2")) ++ nodes: _*), "connections" -> Json.arr(),
      "ports" -> Json.obj("inputs" -> Json.arr(), "outputs" -> Json.arr()))
    val path = Files.createTempFile(Files.createDirectories(Paths.get("target")), "pipeline", ".zip")
    val zip = new ZipOutputStream(Files.newOutputStream(path))
    zip.putNextEntry(new ZipEntry(WorkflowJsonFileName))
    zip.write(workflow.toString.getBytes("UTF-8"))
    // Closing writes the zip's central directory; without it the archive could not be read back.
    zip.close()
    path.toAbsolutePath.toString
  }
  /**
   * Lazy, so the default package is zipped once and shared by every test that does not pass its
   * own.
   */
  private lazy val pipelinePackage: String = packageWith()

  private def interim(df: DataFrame, component: String): DataFrame =
    df.interim("graph", component, s"${component}out", "dummy", 2, InterimOutputHive2("s"), false, null, null)

  /** Runs body as a batch run of the pipeline stored in store, and gives the database suffix. */
  private def runPipeline(store: MetricsStore, suffix: String, pkg: String = pipelinePackage)(body: => Unit): Filters = {
    // The suffix goes in under SparkConfURL and names the metrics databases; the Delta prefix
    // points under the warehouse, so Delta tables land in the session's temp folder.
    val confs = Map(SparkConfServiceUrlKey -> "", SparkConfStorageFormat -> store.entryName,
      SparkConfURL -> suffix, SparkConfUserIdKey -> user, SparkConfFabricIdKey -> "7",
      SparkConfPipelinePackageKey -> pkg, DeltaPathPrefix -> (spark.conf.get("spark.sql.warehouse.dir") + "/delta-"))
    confs.foreach { case (k, v) => spark.conf.set(k, v) }
    try {
      MetricsCollector.initializeMetrics(spark)
      MetricsCollector.instrument(spark, pipeline)(body)
    } finally confs.keys.foreach(spark.conf.unset)
    // Same suffix, user and store as the run, so the reads hit the tables it wrote.
    Filters(dbSuffix = Some(suffix), createdBy = Some(user), metricsStore = Some(store))
  }

  private def twoInterims(): Unit = {
    val df = spark.range(10).toDF("id")
    // p1 sees range(10), ten rows; the filter id < 4 keeps 0 to 3, so p2 sees four; collect runs
    // the job.
    interim(interim(df, "p1").filter($"id" < 4), "p2").collect()
  }

  private def checkRun(store: MetricsStore, suffix: String): Unit = {
    val filters = runPipeline(store, suffix)(twoInterims())
    val storage = filters.getStorageMetadata(spark, user, filters.metricsStore)
    val runs = PipelineRunsService(spark, storage).getByPipelineID(pipeline, 10, filters)
    // Exactly one successful run is expected, with two interims, one for each interim call.
    assert(runs.map(r => (r.status, r.created_by, r.fabric_uid, r.actual_interims)) == Seq(("SUCCEEDED", user, "7", Some(2))))
    val run = runs.head
    assert(run.time_taken.exists(_ >= 0) && PipelineRunsService(spark, storage).getByID(run.uid, filters).uid == run.uid)
    val components = ComponentRunService(spark, storage).getByPipelineRunID(run.uid, filters = filters)
    assert(components.map(c => c.component_name -> c.records).toMap == Map("p1" -> Some(10L), "p2" -> Some(4L)))
    val interims = InterimsTable(spark, user, storage)
    // Each component's interim must hold its own output port.
    assert(components.forall(c => interims.get(c.uid, filters).exists(_.contains(c.interim_out_port))))
    // The batch read must match the per-id reads; both sides are sorted because neither order is
    // fixed.
    assert(interims.getByIDs(components.map(_.uid).toList, filters).sorted == components.flatMap(c => interims.get(c.uid, filters)).sorted)
    assert(ComponentRunService(spark, storage, user).getInterimsForPipelineRunId(run.uid, user, filters).size == 2)
  }

  test("a Hive run writes its pipeline run, component runs and interims, read back by the services") {
    checkRun(MetricsStore.Hive, "hive")
  }

  test("a Delta run writes and reads the Delta tables, and expire hides the run") {
    checkRun(MetricsStore.DeltaStore, "delta")
    val filters = Filters(dbSuffix = Some("delta"), createdBy = Some(user), metricsStore = Some(MetricsStore.DeltaStore))
    val service = PipelineRunsService(spark, filters.getStorageMetadata(spark, user, filters.metricsStore))
    val uid = service.getByPipelineID(pipeline, 10, filters).head.uid
    // Expiring hides the run from listings, yet getByID still returns it when getExpiredRuns is
    // set.
    service.expire(uid, filters)
    assert(service.getByPipelineID(pipeline, 10, filters).isEmpty)
    assert(service.getByID(uid, filters, getExpiredRuns = true).uid == uid)
  }

  test("with only the interims table named, the default run tables are made, and a next page starts after the last seen run") {
    val filters = Filters(dbSuffix = Some("named"), createdBy = Some(user))
    // Only the interims table is named; the pipeline and component run tables take their defaults.
    val storage = MetricsStorageInitializer.createStorageMetadata(spark, MetricsTableNames(interims = Some("default.named_interims")),
      filters.dbSuffix, user, MetricsStore.Hive, readOnly = false)
    val dao = new PipelineRunsDAO(spark, storage)
    // r1, r2 and r3 get created_at 3000, 2000 and 1000 ms, so r1 is the newest.
    Seq("r1", "r2", "r3").zipWithIndex.foreach { case (uid, i) =>
      dao.add(PipelineRuns(uid, pipeline, None, "job", "task", "SUCCEEDED", "7", created_at = Some(new Timestamp(3000L - i * 1000)),
        created_by = user, run_type = "Adhoc"))
    }
    // One run after r2 gives r3: listings go newest first, and lastUID marks where the next page
    // starts.
    assert(dao.getByPipelineID(pipeline, 1, filters.copy(lastUID = Some("r2"))).map(_.uid) == Seq("r3"))
  }

  test("with table partitioning disabled, Hive and Delta runs are stored and read back") {
    spark.conf.set(SparkConfTablePartitioningDisabled, "true")
    // Fresh suffixes, so the unpartitioned tables are created here rather than reused from other
    // tests.
    try { checkRun(MetricsStore.Hive, "hiveflat"); checkRun(MetricsStore.DeltaStore, "deltaflat") }
    finally spark.conf.unset(SparkConfTablePartitioningDisabled)
  }

  test("the parameterless end closes a run started without an execution url") {
    MetricsCollector.start(spark, pipeline, "no-url")
    // Passes if end with no arguments returns without throwing.
    MetricsCollector.end()
  }

  test("a Target in a subgraph fed straight from the subgraph's input port is offloaded with its component runs") {
    val port = (id: String) => Json.arr(Json.obj("id" -> id, "slug" -> id))
    val target = Json.obj("id" -> "t", "component" -> "Target", "metadata" -> Json.obj("label" -> "t", "slug" -> "t"),
      "ports" -> Json.obj("inputs" -> port("tin"), "outputs" -> Json.arr()))
    // The subgraph's only connection runs from its own input port gin straight to the target's
    // tin, with no gem in between.
    val group = Json.obj("id" -> "g", "component" -> "Subgraph", "metadata" -> Json.obj("label" -> "g", "slug" -> "g"),
      "ports" -> Json.obj("inputs" -> port("gin"), "outputs" -> Json.arr()), "processes" -> Json.obj("t" -> target),
      "connections" -> Json.arr(Json.obj("id" -> "e", "source" -> "g", "sourcePort" -> "gin", "target" -> "t", "targetPort" -> "tin")))
    val filters = runPipeline(MetricsStore.Hive, "subgraph", packageWith("g" -> group))(twoInterims())
    val storage = filters.getStorageMetadata(spark, user, filters.metricsStore)
    val run = PipelineRunsService(spark, storage).getByPipelineID(pipeline, 10, filters).head
    // g and t are recorded beside p1 and p2 even though no interim passed through them.
    assert(ComponentRunService(spark, storage).getByPipelineRunID(run.uid, filters = filters).map(_.component_name).toSet == Set("p1", "p2", "g", "t"))
  }

  test("a failing body records the failed status") {
    val failure = new IllegalStateException("boom")
    // Built here because runPipeline throws before it can return its filters.
    val filters = Filters(dbSuffix = Some("failed"), createdBy = Some(user))
    // The very exception the body threw, compared by reference, must come back out of the run.
    assert(intercept[IllegalStateException](runPipeline(MetricsStore.Hive, "failed")(throw failure)) eq failure)
    val storage = filters.getStorageMetadata(spark, user, Some(MetricsStore.Hive))
    assert(PipelineRunsService(spark, storage).getByPipelineID(pipeline, 10, filters).map(_.status) == Seq("FAILED"))
  }

  test("both edges from one output into two inputs of a gem are kept, and reading a package leaves the shared UTF-8 codec strict") {
    import org.apache.spark.sql.prophecy.util.CommonUtils.PipelineCodeFromClassPath
    import org.apache.spark.sql.prophecy.util.CommonUtils.WorkflowParsing._
    def gem(id: String, ports: NodePorts) = WorkflowProcess(id, "Reformat", NodeMetadata(id, id), ports)
    // Gem a's single output o feeds both inputs of j.
    val graph = WorkflowGraph(Map("a" -> gem("a", NodePorts(outputs = List(NodePort("o", "out")))),
      "j" -> gem("j", NodePorts(List(NodePort("i0", "in0"), NodePort("i1", "in1"))))),
      List(WorkflowEdge("e0", "a", "o", "j", "i0"), WorkflowEdge("e1", "a", "o", "j", "i1")), NodePorts())
    // Both edges survive, so a's output gems reach both in0 and in1.
    assert(extractProcessToGemMap(graph)("a").outputGems.flatMap(_.toPort).sorted == List("in0", "in1"))
    assert(PipelineCodeFromClassPath.readPackage(pipelinePackage).isDefined)
    // 0xff is never valid UTF-8, so decoding it must still fail after readPackage, showing the
    // shared codec was not left replacing bad input.
    assert(scala.util.Try(scala.io.Source.fromInputStream(new java.io.ByteArrayInputStream(Array(0xff.toByte)))(scala.io.Codec.UTF8).mkString).isFailure)
  }
}
