// Stand-in for the execution service, a server outside this library that is not rebuilt here:
// a local WebSocket endpoint at ws://127.0.0.1:<port>/eventws that records the text frames it
// receives, in order, and can send JSON-RPC requests to the connected client; GET / answers 200.
package io.prophecy.executionservice

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws.{Message, TextMessage}
import akka.http.scaladsl.server.Directives._
import akka.stream.OverflowStrategy
import akka.stream.scaladsl.{Flow, Sink, Source, SourceQueueWithComplete}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

class ExecutionServiceStandIn(implicit system: ActorSystem) {
  private val frames = new ConcurrentLinkedQueue[String]()
  @volatile private var client: Option[SourceQueueWithComplete[Message]] = None

  private def socket: Flow[Message, Message, Any] = {
    val in = Sink.foreach[Message] {
      case TextMessage.Strict(text) => frames.add(text)
      case t: TextMessage           => frames.add(Await.result(t.toStrict(10.seconds), 10.seconds).text)
      case _                        =>
    }
    val out = Source.queue[Message](16, OverflowStrategy.dropNew).mapMaterializedValue(q => client = Some(q))
    Flow.fromSinkAndSourceCoupled(in, out)
  }

  private val route = concat(path("eventws")(handleWebSocketMessages(socket)), pathSingleSlash(get(complete("ok"))))
  private val binding = Await.result(Http().newServerAt("127.0.0.1", 0).bind(route), 10.seconds)

  def url: String = s"ws://127.0.0.1:${binding.localAddress.getPort}/eventws"

  /** The text frames received so far, oldest first. */
  def received: List[String] = frames.asScala.toList

  /** Sends a text frame to the connected client; false when none is connected. */
  def send(text: String): Boolean = client.exists { q => q.offer(TextMessage(text)); true }

  def stop(): Unit = Await.result(binding.terminate(1.second), 10.seconds)
}
