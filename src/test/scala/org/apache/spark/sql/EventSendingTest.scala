package org.apache.spark.sql

import akka.actor.ActorSystem
import io.prophecy.executionservice.ExecutionServiceStandIn
import org.apache.spark.scheduler.{SparkListenerApplicationEnd, SparkListenerEvent}
import org.apache.spark.sql.prophecy.ProphecyGemProgressEvent
import org.apache.spark.sql.prophecy.util.JsonUtils
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner
import play.api.libs.json.{JsValue, Json}

@RunWith(classOf[JUnitRunner])
class EventSendingTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  /** Polls until the stand-in has received a frame that f accepts, for at most a minute. */
  private def awaitFrame(standIn: ExecutionServiceStandIn)(f: JsValue => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 60000
    while (!standIn.received.map(Json.parse).exists(f) && System.currentTimeMillis() < deadline) Thread.sleep(200)
    assert(standIn.received.map(Json.parse).exists(f))
  }

  private def sparkEvent(frame: JsValue): Option[String] =
    (frame \ "method" \ "msg").asOpt[String].map(msg => (Json.parse(msg) \ "Event").as[String])

  test("a run sends its events and keep-alives over the websocket and answers a JSON-RPC request") {
    val system = ActorSystem("stand-in")
    val standIn = new ExecutionServiceStandIn()(system)
    spark.conf.set(MetricsCollector.SparkConfServiceUrlKey, standIn.url)
    MetricsCollector.initializeMetrics(spark)
    try MetricsCollector.instrument(spark, "pipelines/ws") {
      Dataset.ofRows(spark, Interim(InterimOutputHive2("s"), "graph", "c1", "out", "dummy", 5, (1 to 3).toDF("n").logicalPlan,
        runId = None)).collect()
      awaitFrame(standIn)(sparkEvent(_).exists(_.contains("Interim")))
      assert(standIn.send("""{"id":"7","method":"pipelineRuns","params":{"pipelineUid":"pipelines/ws","limit":5,"filters":{}}}"""))
      awaitFrame(standIn)(f => (f \ "id").asOpt[String].contains("7"))
      awaitFrame(standIn)(f => (f \ "method" \ "type").asOpt[String].contains("KeepAlive"))
    } finally {
      spark.conf.unset(MetricsCollector.SparkConfServiceUrlKey)
      standIn.stop()
      system.terminate()
    }
    val events = standIn.received.map(Json.parse).flatMap(sparkEvent)
    assert(events.indexOf("SparkListenerJobStart") < events.indexOf("SparkListenerStageCompleted"))
    assert(events.indexOf("SparkListenerStageCompleted") < events.indexWhere(_.contains("Interim")))
    val response = standIn.received.map(Json.parse).find(f => (f \ "id").asOpt[String].contains("7")).get
    assert((response \ "result" \ "response" \ "size").asOpt[Int].contains(0), response)
  }

  test("spark and library events round-trip through JSON") {
    val events: List[SparkListenerEvent] = List(SparkListenerApplicationEnd(42L),
      ProphecyGemProgressEvent("s", Some("p1"), "FINISHED", 1L, Some(2L)))
    assert(events.map(e => JsonUtils.sparkEventFromJson(JsonUtils.sparkEventToJson(e))) == events)
  }
}
