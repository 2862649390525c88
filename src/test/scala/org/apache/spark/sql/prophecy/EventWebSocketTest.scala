package org.apache.spark.sql.prophecy

import io.prophecy.libs.actor.ActorRef
import io.prophecy.libs.core.interim.LInterimContent
import org.apache.spark.scheduler.{SparkListenerStageCompleted, StageInfo}
import org.apache.spark.sql.{Dataset, Interim, InterimOutputHive2, MetricsCollector, SparkTestSession}
import org.apache.spark.sql.prophecy.util.JsonUtils
import org.apache.spark.sql.types.{LongType, StructType}
import org.junit.runner.RunWith
import org.scalatest.concurrent.Eventually._
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.time.SpanSugar._
import org.scalatestplus.junit.JUnitRunner
import play.api.libs.json.Json
import stubs.executionservice.ExecutionService

import scala.concurrent.Await
import scala.util.Try

@RunWith(classOf[JUnitRunner])
class EventWebSocketTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark

  /** Runs a one-interim pipeline in an interactive session; gives its listener's actor. */
  private def run(session: String, url: Option[String]): ActorRef = {
    url.foreach(spark.conf.set(MetricsCollector.SparkConfServiceUrlKey, _))
    spark.conf.set(MetricsCollector.getSessionAppendedKey(MetricsCollector.SparkConfPipelineUUIDKey, session), "run-" + session)
    try {
      MetricsCollector.start(spark, "pipelines/ws", session)
      if (url.isEmpty) MetricsCollector.addSparkListener(spark, "", session, scheduled = false)
      MetricsCollector.initializeMetrics(spark)
      val actor = MetricsCollector.getListenerFromSparkSession(spark).get.actor
      val df = spark.range(5).toDF("n")
      Dataset.ofRows(spark, Interim(InterimOutputHive2("s"), "graph", "comp", "out", "dummy", 2, df.logicalPlan, runId = None)).collect()
      spark.sparkContext.listenerBus.waitUntilEmpty()
      actor
    } finally {
      MetricsCollector.end(spark)
      spark.conf.unset(MetricsCollector.SparkConfServiceUrlKey)
    }
  }

  private def events(service: ExecutionService): List[String] = service.received.map(Json.parse).flatMap { frame =>
    (frame \ "method" \ "msg").asOpt[String].map(msg => (Json.parse(msg) \ "Event").as[String])
      .orElse((frame \ "method" \ "type").asOpt[String])
  }

  private def hasChild(actor: ActorRef): Boolean =
    Try(Await.result(ProphecyEventActor.system.actorSelection(actor.path / "*").resolveOne(1.second), 2.seconds)).isSuccess

  test("a run sends its job, stage and interim events and then the keep-alive, in order; a request gets its response") {
    val service = new ExecutionService
    try {
      run("ws-events", Some(service.url))
      eventually(timeout(60.seconds))(assert(events(service).contains("KeepAlive")))
      val sent = events(service)
      val order = List("SparkListenerJobStart", "SparkListenerStageSubmitted", "SparkListenerStageCompleted",
        "LInterimContent", "SparkListenerJobEnd", "KeepAlive").map(sent.indexOf(_))
      assert(order.forall(_ >= 0) && order == order.sorted, sent)

      assert(service.request("""{"id":"r1","method":"pipelineRuns","params":{"pipelineUid":"pipelines/ws","limit":5,"filters":{}}}"""))
      val response = eventually(timeout(30.seconds))(service.received.map(Json.parse).find(f => (f \ "id").asOpt[String].contains("r1")).get)
      // Without a Hive catalog the metrics tables are missing, and the error names the one the service read.
      assert((response \ "result" \ "response").isDefined || (response \ "error" \ "message").as[String].contains("pipeline_runs"), response)
    } finally service.stop()
  }

  test("with the service down the websocket actor stops after its failed connect and the run still completes") {
    val service = new ExecutionService
    service.stop()
    val actor = run("ws-down", Some(service.url))
    eventually(timeout(30.seconds))(assert(!hasChild(actor)))
    assert(service.received.isEmpty)
  }

  test("without the url the run's events go to the noop actor, which has no websocket") {
    assert(!hasChild(run("ws-none", None)))
  }

  test("spark events round-trip through sparkEventToJson and sparkEventFromJson") {
    val stage = new StageInfo(3, 0, "stage", 2, Nil, Nil, "details", resourceProfileId = 0)
    val interim = LInterimContent("graph", "comp", "out", None, new StructType().add("n", LongType), Nil)
    val back = List(SparkListenerStageCompleted(stage), interim).map(e => JsonUtils.sparkEventFromJson(JsonUtils.sparkEventToJson(e)))
    assert(back(0).asInstanceOf[SparkListenerStageCompleted].stageInfo.stageId == 3)
    assert(back(1) == interim)
  }
}
