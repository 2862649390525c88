/*
 * Runs a one-interim pipeline in an interactive session whose listener sends its events over a
 * WebSocket to an in-process ExecutionService. The tests then check the frames that arrive, the
 * JSON-RPC answers to requests sent back, and whether the listener's actor still has its WebSocket
 * child. run sets per-session conf keys, starts the collector, captures the actor, fires the query
 * and ends the collector in a finally; each test uses its own session name so their keys stay
 * apart.
 */
package org.apache.spark.sql.prophecy

import io.prophecy.libs._
import io.prophecy.libs.actor.{ActorRef, PoisonPill}
import io.prophecy.libs.core.interim.LInterimContent
import org.apache.spark.scheduler.{SparkListenerStageCompleted, StageInfo}
import org.apache.spark.sql.{InterimOutputHive2, MetricsCollector, SparkTestSession}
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

  /** Runs a one-interim pipeline in an interactive session, calling started before its query; gives its listener's actor. */
  private def run(session: String, url: Option[String], started: () => Unit = () => ()): ActorRef = {
    url.foreach(spark.conf.set(MetricsCollector.SparkConfServiceUrlKey, _))
    spark.conf.set(MetricsCollector.getSessionAppendedKey(MetricsCollector.SparkConfPipelineUUIDKey, session), "run-" + session)
    try {
      MetricsCollector.start(spark, "pipelines/ws", session)
      // Without a url a listener is still added, with an empty url, so the noop-actor test has an
      // actor to inspect.
      if (url.isEmpty) MetricsCollector.addSparkListener(spark, "", session, scheduled = false)
      MetricsCollector.initializeMetrics(spark)
      val actor = MetricsCollector.getListenerFromSparkSession(spark).get.actor
      // Runs before the query, so a test can wait for the connection and stop the server while
      // events are still to come.
      started()
      val df = spark.range(5).toDF("n")
      df.interim("graph", "comp", "out", "dummy", 2, InterimOutputHive2("s"), false, "run1", "conf1").collect()
      // Drains the listener bus so every event of the query reaches the listener before end runs.
      spark.sparkContext.listenerBus.waitUntilEmpty()
      actor
    } finally {
      MetricsCollector.end(spark)
      spark.conf.unset(MetricsCollector.SparkConfServiceUrlKey)
    }
  }

  /**
   * Event frames carry a msg string whose inner JSON names the Event; other frames, such as the
   * keep-alive, name their kind under method.type.
   */
  private def events(service: ExecutionService): List[String] = service.received.map(Json.parse).flatMap { frame =>
    (frame \ "method" \ "msg").asOpt[String].map(msg => (Json.parse(msg) \ "Event").as[String])
      .orElse((frame \ "method" \ "type").asOpt[String])
  }

  /**
   * Succeeds only if some child of the actor resolves within a second, that is, while the
   * WebSocket child is alive.
   */
  private def hasChild(actor: ActorRef): Boolean =
    Try(Await.result(ProphecyEventActor.system.actorSelection(actor.path / "*").resolveOne(1.second), 2.seconds)).isSuccess

  test("a run sends its job, stage and interim events and then the keep-alive, in order; requests get their responses") {
    val service = new ExecutionService
    val code = MetricsCollector.getSessionAppendedKey(MetricsCollector.SparkConfPipelineCodeKey, "ws-events")
    // The workflow declares comp, the component the run's interim tags, under this session's code
    // key.
    spark.conf.set(code, compress(Json.obj(MetricsCollector.WorkflowJsonFileName -> """{"metainfo":{"id":"pipelines/ws","language":"scala","fabricId":"7"},"processes":
      {"comp":{"id":"comp","component":"Reformat","metadata":{"label":"comp","slug":"comp"},"ports":{"inputs":[],"outputs":[{"id":"out","slug":"out"}]}}},
      "connections":[],"ports":{"inputs":[],"outputs":[]}}""").toString))
    try {
      val actor = run("ws-events", Some(service.url))
      val sent = eventually(timeout(60.seconds)) {
        val sent = events(service)
        // Waits until the job end has arrived and a keep-alive has followed it.
        assert(sent.contains("SparkListenerJobEnd") && sent.lastIndexOf("KeepAlive") > sent.indexOf("SparkListenerJobEnd"))
        sent
      }
      val order = List("SparkListenerJobStart", "SparkListenerStageSubmitted", "SparkListenerStageCompleted",
        "LInterimContent", "SparkListenerJobEnd").map(sent.indexOf(_))
      // First occurrences must all exist and rise in this order.
      assert(order.forall(_ >= 0) && order == order.sorted, sent)

      // Maps each request id to its method, the key its params use for the pipeline, and the
      // result type expected.
      val requests = Map(
        "r1" -> ("pipelineRuns", "pipelineUid", "PipelineRunsResponse"),
        "r2" -> ("datasetRuns", "datasetUID", "DatasetRunsResponse"),
        "r3" -> ("loadLastPipelineRunInterims", "pipelineUID", "InterimResponse"))
      requests.foreach { case (id, (method, key, _)) =>
        assert(service.request(s"""{"id":"$id","method":"$method","params":{"$key":"pipelines/ws","limit":5,"filters":{}}}"""))
      }
      // An unknown method and a call with no params must each draw an error.
      assert(service.request("""{"id":"r4","method":"unknown"}""") && service.request("""{"id":"r5","method":"pipelineRuns"}"""))
      // A request padded past 300000 characters, with an extra field, still gets a normal runs
      // answer.
      assert(service.request(s"""{"id":"r6","method":"pipelineRuns","params":{"pipelineUid":"p","limit":5,"filters":{},"pad":"${"x" * 300000}"}}"""))
      eventually(timeout(30.seconds)) {
        // Maps each answered id to its result type, or to error when the frame carries an error
        // message.
        val results = service.received.map(Json.parse).flatMap(f => (f \ "id").asOpt[String].map(_ -> (f \ "result" \ "type").asOpt[String]
          .orElse((f \ "error" \ "message").asOpt[String].map(_ => "error"))))
        assert(results.toMap == requests.map { case (id, (_, _, result)) => id -> Some(result) } ++
          Map("r4" -> Some("error"), "r5" -> Some("error"), "r6" -> Some("PipelineRunsResponse")), service.received)
      }
      val r3 = service.received.map(Json.parse).find(f => (f \ "id").asOpt[String].contains("r3")).get
      // The interim answer carries runConfig conf1, the value the run passed to interim.
      assert((r3 \ "result" \ "response" \ "response" \ 0 \ "runConfig").asOpt[String].contains("conf1"), r3)
      // Stopping the WebSocket child ends the connection, after which requests are eventually not
      // enqueued or throw.
      ProphecyEventActor.system.actorSelection(actor.path / "*") ! PoisonPill
      eventually(timeout(30.seconds))(assert(!Try(service.request("""{"id":"r7","method":"unknown"}""")).getOrElse(false)))
    } finally { service.stop(); spark.conf.unset(code) }
  }

  test("with the service down the websocket actor stops after its failed connect and the run still completes") {
    val service = new ExecutionService
    service.stop()
    val actor = run("ws-down", Some(service.url))
    // With nothing listening, the child stops after its failed connect, and no frame is received.
    eventually(timeout(30.seconds))(assert(!hasChild(actor)))
    assert(service.received.isEmpty)
  }

  test("with the service stopped during a run the run completes, and the websocket reconnects and sends the queued events") {
    val first = new ExecutionService
    run("ws-back", Some(first.url), () => { eventually(timeout(30.seconds))(assert(first.connected)); first.stop() })
    // A new server on the same port receives the events queued while the first was down.
    val second = new ExecutionService(new java.net.URI(first.url).getPort)
    try eventually(timeout(60.seconds))(assert(events(second).contains("SparkListenerJobEnd")))
    finally second.stop()
  }

  test("a dropped connection that cannot be made again is retried twice and then the websocket actor stops") {
    val service = new ExecutionService
    val actor = run("ws-gone", Some(service.url), () => { eventually(timeout(30.seconds))(assert(service.connected)); service.stop() })
    // Right after the run the child is still alive; it must then stop within 90 seconds, polled
    // every second.
    assert(hasChild(actor))
    eventually(timeout(90.seconds), interval(1.second))(assert(!hasChild(actor)))
  }

  test("without the url the run's events go to the noop actor, which has no websocket") {
    // With no url, the listener's actor has no child.
    assert(!hasChild(run("ws-none", None)))
  }

  test("spark events round-trip through sparkEventToJson and sparkEventFromJson") {
    val stage = new StageInfo(3, 0, "stage", 2, Nil, Nil, "details", resourceProfileId = 0)
    val interim = LInterimContent("graph", "comp", "out", None, new StructType().add("n", LongType), Nil)
    val back = List(SparkListenerStageCompleted(stage), interim).map(e => JsonUtils.sparkEventFromJson(JsonUtils.sparkEventToJson(e)))
    // The stage comes back as the same event type with its id 3; the interim must be equal as a
    // whole.
    assert(back(0).asInstanceOf[SparkListenerStageCompleted].stageInfo.stageId == 3)
    assert(back(1) == interim)
  }
}
