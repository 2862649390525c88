// Stand-in for the execution service, a server outside this library that is not rebuilt here: an
// akka-http server on 127.0.0.1 whose ws://127.0.0.1:<port>/eventws takes the event WebSocket,
// keeps the text frames it gets, in order, and can send a JSON-RPC request to the connected client;
// GET / answers 200, as the client's diagnostic call expects.
package stubs.executionservice

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws.{BinaryMessage, Message, TextMessage}
import akka.http.scaladsl.server.Directives._
import akka.stream.{OverflowStrategy, QueueOfferResult}
import akka.stream.scaladsl.{Flow, Sink, Source, SourceQueueWithComplete}

import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._

class ExecutionService {
  private implicit val system: ActorSystem = ActorSystem("execution-service")
  import system.dispatcher

  private val frames = mutable.Buffer.empty[String]
  @volatile private var client: Option[SourceQueueWithComplete[Message]] = None

  private val socket = Flow.fromSinkAndSource(
    Flow[Message].mapAsync(1) {
      case text: TextMessage => text.toStrict(10.seconds).map(m => Some(m.text))
      case binary: BinaryMessage => binary.dataStream.runWith(Sink.ignore).map(_ => Option.empty[String])
    }.to(Sink.foreach[Option[String]](_.foreach(text => frames.synchronized(frames += text)))),
    Source.queue[Message](16, OverflowStrategy.fail).mapMaterializedValue(queue => client = Some(queue))
  )

  private val binding = Await.result(
    Http().newServerAt("127.0.0.1", 0).bind(concat(
      path("eventws")(handleWebSocketMessages(socket)),
      pathSingleSlash(get(complete("execution service")))
    )),
    30.seconds
  )

  val url: String = s"ws://127.0.0.1:${binding.localAddress.getPort}/eventws"

  /** The text frames received so far, in the order they came. */
  def received: List[String] = frames.synchronized(frames.toList)

  /** Sends a JSON-RPC request to the connected client; false while no client is connected. */
  def request(json: String): Boolean =
    client.exists(queue => Await.result(queue.offer(TextMessage(json)), 10.seconds) == QueueOfferResult.Enqueued)

  def stop(): Unit = {
    Await.result(binding.terminate(5.seconds), 30.seconds)
    Await.result(system.terminate(), 30.seconds)
  }
}
