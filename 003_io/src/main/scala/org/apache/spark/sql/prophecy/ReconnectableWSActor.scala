/*
 * Keeps a websocket connection to the given URL open for its parent actor. Outgoing texts are
 * buffered in a local queue and offered one at a time to a stream source queue, and incoming text
 * frames are sent on to the parent. Connection setup checks Play-Json and Akka compatibility,
 * builds a websocket flow that goes through a proxy when JVM proxy properties are set, runs
 * source, flow and sink together, and blocks until the upgrade answers. Failed reconnects count
 * against a small retry limit and are rescheduled with growing delays until the actor stops
 * itself. Sending is a message loop: WSResponse, then ConsumeNext, then an offer, then
 * ConsumedSuccessfully, which dequeues and starts the next send.
 */
package org.apache.spark.sql.prophecy

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.prophecy.ProphecyEventActor.{Initialize, materializer}
import io.prophecy.libs.jsonrpc.{KeepAlive, NotificationMessage}
import org.apache.spark.sql.ProphecyDebugger
import org.apache.spark.sql.prophecy.ReconnectableWSActor.ProxyProps.{
  httpHost,
  httpPort,
  httpsHost,
  httpsPort
}
import org.apache.spark.sql.prophecy.util.JsonUtils
import play.api.libs.json.Json

import javax.net.ssl.SSLException
import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}
import io.prophecy.libs.actor._

import java.net.{
  ConnectException,
  InetSocketAddress,
  URI,
  UnknownHostException
}
import scala.annotation.tailrec
import scala.util.control.NonFatal

/**
 * Message types, the retry limit, actor props and the helpers that build the Http extension and
 * the websocket flow.
 */
object ReconnectableWSActor extends LazyLogging {
  /**
   * Sent to self by setUnitializedAndConnect after a delay; manageConnection reuses an existing
   * queue or connects again, and sends no reply.
   */
  case object Reconnect
  /**
   * Sent when the stream of a successfully upgraded connection completes; result is the sink's
   * completion, normal or failed.
   */
  case class Disconnected(result: Try[Done])

  /**
   * Sent to self when an offer to the stream queue fails; it resets the retry counter and starts a
   * reconnect.
   */
  private case object Uninitialize
  /**
   * Sent by the pinger every 15 seconds; it logs queue diagnostics and queues a keep-alive.
   */
  private case object Ping
  /**
   * Sent from the offer callback once the head message is enqueued, so the dequeue happens on the
   * actor's own thread.
   */
  private case object ConsumedSuccessfully
  /**
   * Asks the actor to start sending the head of managedQueue if no send is in flight.
   */
  private case object ConsumeNext

  /**
   * Result of connectToWS, also the reply to an Initialize sender.
   */
  sealed trait ConnectionStatus
  case class ConnectionEstablished(queue: SourceQueueWithComplete[Message])
      extends ConnectionStatus
  case class ConnectionFailed(error: ConnectionException)
      extends ConnectionStatus

  private case class WSMessage(msg: String)
  /**
   * setUnitializedAndConnect stops the actor once reconnectionAttempt exceeds this. After a
   * disconnect the counter is 0 (retry in 15s), a failed retry makes it 1 (retry in 30s), and a
   * second failure makes it 2, so the actor stops.
   */
  private val MaxNumerOfRetries: Int = 1
  def props(url: String): io.prophecy.libs.actor.Props = {
    io.prophecy.libs.actor.Props(new ReconnectableWSActor(url))
  }

  case class WSResponse(msg: String)

  /*
  Creates the Http extension by reflectively calling akka's Http.apply.
   */
  def createHttpExtViaReflection(implicit
    system: io.prophecy.libs.actor.ActorSystem
  ): io.prophecy.libs.actor.HttpExt = {
    // Calls Http.apply(system) reflectively. http uses this only when the direct call throws
    // NoSuchMethodError.
    val httpExt = ProphecyDebugger.callScalaObjectMethodInternal[io.prophecy.libs.actor.HttpExt](
      "akka.http.scaladsl.Http",
      "apply",
      system :: Nil
    )
    httpExt
  }

  object ProxyProps {

    /**
     * Null or blank gives None; a non-blank value is kept untrimmed, so " host" gives Some("
     * host").
     */
    def n(s: String): Option[String] = {
      if (s == null || s.trim.isEmpty) None else Some(s)
    }

    val httpsHost =
      n(System.getProperty("https.proxyHost"))
    /**
     * A non-numeric port makes parseInt throw while ProxyProps is first initialised.
     */
    val httpsPort = n(System.getProperty("https.proxyPort")).map(x => Integer.parseInt(x))
    val httpHost  = n(System.getProperty("http.proxyHost"))
    val httpPort  = n(System.getProperty("http.proxyPort")).map(x => Integer.parseInt(x))
  }

  // Same as Http().webSocketClientFlow(websocketRequest), routed through a proxy when one is configured
  def createWsFlow(
    uri: Uri,
    h:   io.prophecy.libs.actor.HttpExt
  )(implicit
    system: io.prophecy.libs.actor.ActorSystem = ProphecyEventActor.system
  ): io.prophecy.libs.actor.FlowMessageFuture[io.prophecy.libs.actor.Message, io.prophecy.libs.actor.Message, Future[io.prophecy.libs.actor.WebSocketUpgradeResponse]] = {
    // Both the https and the http proxy properties lead to an httpsProxy (CONNECT) transport. A
    // proxy host set without a port throws here. The address is left unresolved, so no DNS lookup
    // happens at this point.
    def proxyTransport(host: String, maybePort: Option[Int]) = {
      val port = maybePort.getOrElse(
        throw new Exception("proxy port not found in system properties")
      )
      logger.info("Creating proxy transport with host {} port {}", host, port)
      Some(
        ClientTransport.httpsProxy(
          InetSocketAddress.createUnresolved(host, port)
        )
      )
    }

    val transport = uri.scheme match {
      case "wss" | "https" =>
        httpsHost
          .flatMap { h =>
            proxyTransport(h, httpsPort)
          }
          .orElse { httpHost.flatMap(h => proxyTransport(h, httpPort)) }
      case "ws" | "http" =>
        httpHost
          .flatMap(h => proxyTransport(h, httpPort))
          .orElse { httpsHost.flatMap(h => proxyTransport(h, httpsPort)) }
    }

    // Without a proxy the flow uses default client settings; with one, the default settings get
    // the transport swapped in.
    transport match {
      case None =>
        h.webSocketClientFlow(
          io.prophecy.libs.actor.WebSocketRequest(uri)
        )
      case Some(t) =>
        h.webSocketClientFlow(
          io.prophecy.libs.actor.WebSocketRequest(uri),
          settings = io.prophecy.libs.actor.ClientConnectionSettings.default(system).withTransport(t)
        )
    }
  }
}

/**
  * An implementation of websocket connection actor that can reconnect
  * to the websocket
  *
  * state machine :
  *
  * initialized --> ( if ws queue and websocket is not set ) --> try connecting
  *             --> ( if connection successful ) --> connection established --> initialized
  *             --> ( if connection fails ) --> connection failed --> retry again
  *
  * initialized --> ( if the message queue is non-empty ) --> consumeNextMessage
  *             --> attempt consuming the next message & on response return to initialized
  *
  * @param uri of the websocket
  */
class ReconnectableWSActor(uri: String) extends Actor with ActorPathLogging {
  import ReconnectableWSActor._

  /*
    All states of this actor does the managing of WS connection.
   */
  override def receive: Receive = initialized

  // Connectivity parameters
  var websocketQueue: Option[SourceQueueWithComplete[Message]] = None

  // Message queue
  private val managedQueue: mutable.Queue[WSMessage] = mutable.Queue()
  /**
   * Set to true when an offer starts. It is cleared by ConsumedSuccessfully or by
   * connectionEstablished, so at most one offer is in flight.
   */
  private var isWSQueueConsumptionOnGoing: Boolean = false
  /**
   * Failed reconnects since the last established connection ended; compared with
   * MaxNumerOfRetries.
   */
  private var reconnectionAttempt: Int = 0

  private val executionServicePrefix: String = {
    // extracts the host part between the scheme and `/eventws`
    val schemeIndex = uri.indexOf("://") + 3
    val eventwsIndex = uri.indexOf("/eventws")
    // TODO: Handle better when eventws not found
    uri.substring(schemeIndex, eventwsIndex)
  }

  lazy private val executionIndexUrl: String = {
    val executionUri = new URI(uri)
    if (executionUri.getScheme.equals("wss")) "https://" + executionServicePrefix
    else "http://" + executionServicePrefix
  }
  /**
   * First fires after 15 seconds, then every 15 seconds; cancelled in postStop.
   */
  private val pinger: io.prophecy.libs.actor.Cancellable =
    context.system.scheduler.schedule(15.seconds, 15.seconds, self, Ping)(
      context.dispatcher,
      self
    )

  /**
   * Either stops the actor or drops the current queue and schedules a Reconnect.
   */
  private def setUnitializedAndConnect(): Unit = {
    if (reconnectionAttempt > MaxNumerOfRetries) {
      logger.error(
        "Attempted retries {} number of times, bailing off.",
        reconnectionAttempt
      )
      // PoisonPill goes through the mailbox, so messages already queued are handled first.
      self ! PoisonPill
    } else {
      // With no queue, consumeNextMessage retries later instead of offering, and Reconnect opens a
      // new connection instead of reusing the old one.
      websocketQueue = None
      context.become(initialized)

      // Delay is 15s per attempt plus one, capped at 60: attempt 0 gives 15, attempt 1 gives 30.
      // With the retry limit, this branch never gets beyond 30.
      val delay = Math.min((reconnectionAttempt + 1) * 15, 60)

      logger.info(
        "Will retry connection setup after {} seconds for attempt {}.",
        delay,
        reconnectionAttempt
      )
      context.system.scheduler
        .scheduleOnce(delay.seconds, self, Reconnect)(
          context.dispatcher,
          self
        )
    }
  }

  /**
   * Stores the live queue; the behaviour stays the same, since initialized is the only one.
   */
  private def setInitialized(queue: SourceQueueWithComplete[Message]): Unit = {
    websocketQueue = Some(queue)
    //  whenever new message is received, resume message consumption
    context.become(initialized)
  }

  /**
   * The single behaviour: all handlers are chained, and anything they don't match goes to
   * unhandled.
   */
  private def initialized: Receive =
    manageConnection orElse consumeMessage orElse receivingResponse orElse terminatedWS

  /*
   b. If reconnection : try connecting
   c. If init : just check if something is found then simply send the same message back.
   */
  private def manageConnection: Receive = {
    // Replies to the sender in every branch. A failed first connection is not retried: the actor
    // stops itself after the reply.
    case Initialize =>
      websocketQueue match {
        case Some(wsQueue) =>
          logger.info("In initialize, found a ws already set.")
          sender ! ConnectionEstablished(wsQueue)
        case None =>
          logger.warn("No ws queue is set, trying to create one.")
          // connectToWS blocks this actor for up to 2 minutes for the upgrade, and up to 2 more
          // for diagnostics.
          Try {
            connectToWS
          } match {
            case Success(value: ConnectionEstablished) =>
              connectionEstablished(value)
              sender ! value
            case Success(value: ConnectionFailed) =>
              logger.error(
                "Creating rws failed with connection failure {}, killing self.",
                value
              )
              self ! PoisonPill
              sender ! value
            case Failure(exception) =>
              logger.error(
                "Failed to create ws on initialization, killing self",
                exception
              )
              self ! PoisonPill
              sender ! ConnectionFailed(
                ServerSideConnectionException(
                  ConnectionError.UnknownError,
                  exception,
                  executionServicePrefix
                )
              )
          }
      }
    // Unlike Initialize, failure here goes through connectionFailed, which counts towards the
    // retry limit and reschedules.
    case Reconnect =>
      websocketQueue match {
        case Some(wsQueue) =>
          logger.info("In reconnect and found a ws already set.")
          // Even with a live queue, this clears the in-flight flag and sends ConsumeNext, so
          // pending messages resume.
          connectionEstablished(ConnectionEstablished(wsQueue))
        case None =>
          logger.info("No ws queue is set, trying to create one.")
          Try(connectToWS) match {
            case Success(connectionEstablished: ConnectionEstablished) =>
              this.connectionEstablished(connectionEstablished)
            case Success(connectionFailed: ConnectionFailed) =>
              this.connectionFailed(connectionFailed)
            case Failure(exception) =>
              logger.error("Failed to create rws", exception)
              connectionFailed(
                ConnectionFailed(
                  ServerSideConnectionException(
                    ConnectionError.UnknownError,
                    exception,
                    executionServicePrefix
                  )
                )
              )
          }
      }
  }

  private def connectionFailed(connectionStatus: ConnectionFailed): Unit = {
    logger.error(
      "Reconnection failed after attempt : " + reconnectionAttempt,
      connectionStatus.error
    )
    // The increment comes before setUnitializedAndConnect, so this failure already counts when the
    // limit is checked.
    reconnectionAttempt = reconnectionAttempt + 1
    setUnitializedAndConnect()
  }

  private def connectionEstablished(
    connectionStatus: ConnectionEstablished
  ): Unit = {
    logger.info("Connection established successfully, changing behaviour.")
    // An offer on a previous queue will never confirm, so the flag is cleared so that the head
    // message can be offered again on the new queue.
    isWSQueueConsumptionOnGoing = false
    setInitialized(connectionStatus.queue)
    self ! ConsumeNext
  }

  /**
   * Serialises a dummy LInterimContent to detect a binary mismatch in the Play-Json library.
   * Throwable is caught because such mismatches show up as linkage errors, not exceptions.
   */
  def playJsonCompatibility: Try[Unit] = {
    import io.prophecy.libs.core.interim.LInterimContent
    import org.apache.spark.sql.types.StructType
    try {
      JsonUtils.sparkEventToJson(
        LInterimContent("a", "b", "c", None, StructType(Nil), Nil)
      )
      Success(())
    } catch {
      case throwable: Throwable => Failure(throwable)
    }
  }

  /**
   * Returns the Akka Http extension. On NoSuchMethodError it tries the reflective route, and if
   * that also fails it returns the original NoSuchMethodError. Any other throwable becomes a
   * Failure.
   */
  def http: Try[io.prophecy.libs.actor.HttpExt] = {
    try {
      Success(io.prophecy.libs.actor.Http(context.system))
    } catch {
      case e: NoSuchMethodError =>
        // fall back to creating the extension via reflection
        logger.error("Got NoSuchMethodError", e)
        try {
          Success(createHttpExtViaReflection(context.system))
        } catch {
          case throwable: Throwable => Failure(e)
        }
      case t: Throwable => Failure(t)
    }
  }

  def connectToWS: ConnectionStatus = {
    // Buffers up to 1024 outgoing messages. With backpressure, the offer future waits for room
    // instead of dropping.
    val source = io.prophecy.libs.actor.Source.queue[io.prophecy.libs.actor.Message](1024, io.prophecy.libs.actor.OverflowStrategy.backpressure)
    logger.info("Connecting to websocket at url {}.", uri)

    // Captured here so the fold callback below sends to this value instead of reading context off
    // the actor's thread.
    val parent = context.parent
    // Strict text is sent to the parent as is. Streamed text is joined into one TextMessage first.
    // Anything else, such as binary frames, is ignored.
    val sink = io.prophecy.libs.actor.Sink.foreach[io.prophecy.libs.actor.Message] {
      case message: io.prophecy.libs.actor.TextMessage if !message.isStrict =>
        // A streamed message is collected as it arrives and reaches the parent whole.
        message.textStream.runFold("")(_ + _).foreach(text => parent ! TextMessage(text))(context.dispatcher)
      case message: io.prophecy.libs.actor.TextMessage =>
        context.parent ! message
      case _ =>
    }

    // Validate if all compatibility
    playJsonCompatibility match {
      case Failure(e) =>
        logger.error("Play library mismatch", e)
        ConnectionFailed(LibraryMismatchException(e, "Play-Json"))
      case Success(_) =>
        http match {
          case Failure(e) =>
            logger.error("Akka library mismatch", e)
            ConnectionFailed(LibraryMismatchException(e, "Akka"))
          case Success(h) =>
            val flow: io.prophecy.libs.actor.FlowMessageFuture[io.prophecy.libs.actor.Message, io.prophecy.libs.actor.Message, Future[io.prophecy.libs.actor.WebSocketUpgradeResponse]] = {
              createWsFlow(Uri(uri), h)(context.system)
            }

            // viaMat vs via : use viaMat (instead of via) to keep both materialize (Keep.both)
            val ((queue, upgrade), closed) =
              // Materialises three values: the source queue for sending, the upgrade response
              // future from the flow, and the sink's Future[Done] that completes when the stream
              // ends.
              source.viaMat(flow)(Keep.both).toMat(sink)(Keep.both).run()

            // Completion of a stream whose upgrade succeeded, whether normal or failed, becomes a
            // Disconnected message, which starts the reconnect cycle. A failed connect is left to
            // the caller, so it counts towards the retry limit.
            upgrade.filter(_.response.status.isSuccess())(context.dispatcher).foreach { _ =>
              closed.onComplete { result =>
                self ! Disconnected(result)
              }(context.dispatcher)
            }(context.dispatcher)

            // Blocks the actor while waiting for the upgrade response.
            val connectionStatus = Try(Await.result(upgrade, 2 minutes)) match {
              case Success(response)
                  if response.response.status.isSuccess() =>
                logger.info("Successfully connected websocket")
                ConnectionEstablished(queue)
              // The server answered the upgrade with a non-success status; its status value is
              // carried in the exception.
              case Success(response) =>
                logger.error(
                  s"Websocket upgrade failed with status code ${response.response.status.intValue()} reason -> ${response.response.status.reason()} message -> ${response.response.status.defaultMessage()}\n                                | retrying again.".stripMargin
                )
                ConnectionFailed(
                  WebsocketUpgradeException(
                    ConnectionError.WebsocketUpgradeFailureError,
                    response.response.status.value
                  )
                )
              // Covers the timeout and connection errors. A known cause in the exception chain
              // wins; otherwise a plain HTTP request to the index URL is tried; if that finds
              // nothing, the result is UnknownException.
              case Failure(exception) =>
                logger.error("Failed connecting websocket", exception)
                ConnectionFailed(
                  findKnownRootCauseErrorCode(exception, exception)
                    .orElse(diagnoseHttpConnectionIssues)
                    .getOrElse(UnknownException(Some(exception), executionServicePrefix))
                )
            }
            connectionStatus
        }
    }
  }

  /**
   * Sends a GET to executionIndexUrl. Success gives None, so the caller reports UnknownException.
   * A non-success status gives IndexUrlFailedException with the status value. A failed request is
   * classified through its cause chain.
   */
  private def diagnoseHttpConnectionIssues
    : Option[ConnectionException] = {
    val indexUrl: String = executionIndexUrl
    val value: Future[io.prophecy.libs.actor.HttpResponse] = io.prophecy.libs.actor.Http(context.system).singleRequest(io.prophecy.libs.actor.Get(indexUrl))
    Try(Await.result(value, 2 minutes)) match {
      case Success(value) if value.status.isSuccess() =>
        logger.info(
          "Diagnostics succeeded with http status {}",
          value.status.value
        )
        None
      case Success(value) =>
        logger.error(
          "Diagnostics failed with http status {}",
          value.status.value
        )
        Some(IndexUrlFailedException(indexUrl, value.status.value))
      case Failure(exception) =>
        logger.error(
          "Diagnostics for connection setup failed with exception ",
          exception
        )
        findKnownRootCauseErrorCode(exception, exception)
    }
  }

  /**
   * Walks getCause from e and maps the first UnknownHostException, ConnectException or
   * SSLException to its error code, always reporting original. When the chain runs out, it
   * searches original for a StreamTcpException instead. So a StreamTcpException wrapping a
   * ConnectException gives ConnectionFailureError.
   */
  @tailrec
  private def findKnownRootCauseErrorCode(
     e:        Throwable,
     original: Throwable
   ): Option[ConnectionException] = {
    if (e == null) findKnownParentLevelException(original)
    else
      e match {
        case _: UnknownHostException =>
          Some(
            ServerSideConnectionException(
              ConnectionError.UnknownHostError,
              original,
              executionServicePrefix
            )
          )
        case _: ConnectException =>
          Some(
            ServerSideConnectionException(
              ConnectionError.ConnectionFailureError,
              original,
              executionServicePrefix
            )
          )
        case _: SSLException =>
          Some(
            ServerSideConnectionException(
              ConnectionError.SSLError,
              original,
              executionServicePrefix
            )
          )
        case ex => findKnownRootCauseErrorCode(e.getCause, original)
      }
  }

  /**
   * Walks the cause chain and returns StreamTcpError for the first StreamTcpException, or None
   * when the chain ends.
   */
  @tailrec
  private def findKnownParentLevelException(
                                             e: Throwable
                                           ): Option[ConnectionException] = {
    if (e == null) None
    else
      e match {
        case ex: StreamTcpException =>
          Some(
            ServerSideConnectionException(
              ConnectionError.StreamTcpError,
              ex,
              executionServicePrefix
            )
          )
        case ex => findKnownParentLevelException(e.getCause)
      }
  }

  /**
    * This method manages consumption of message on the receiving end of the queue
    * @return
    */
  private def consumeMessage: Receive = {
    case ConsumedSuccessfully =>
      /*
      Message has been consumed successfully.
       */
      if (Try(managedQueue.dequeue()).isSuccess) {
        logger.debug("Successfully consumed message.")
      }
      isWSQueueConsumptionOnGoing = false
      if (managedQueue.nonEmpty) {
        self ! ConsumeNext
      }

    case ConsumeNext =>
      consumeNextMessage()

    // Ping also drives the keep-alive; consumeNewMessage drops it while messages are pending, so
    // it is only queued when the queue is empty.
    case Ping => {

      // Logs a short preview of the queued messages for diagnostics.
      val queueInternal = managedQueue.zip(0 to 100).map {
        case (message, _) =>
          message.msg.substring(0, Math.min(20, message.msg.length))
      }.mkString("\n")
      val sz = managedQueue.size
      if (sz != 0) {
        logger.info(
          s"""Diagnostics for queue
                       |size --> ${managedQueue.size}
                       |top 100 element ->  $queueInternal
                       |""".stripMargin
        )
      }
      consumeNewMessage(
        WSResponse(
          Json
            .toJson(NotificationMessage(KeepAlive()))
            .toString()
        )
      )
    }
  }
  /*
  There is an element in queue, enforce consumption of it.
   */
  private def consumeNextMessage(): Unit = {
    // Does nothing while an offer is in flight or the queue is empty; a later ConsumedSuccessfully
    // or ConsumeNext picks up from there.
    websocketQueue match {
      case Some(queue) =>
        if (!isWSQueueConsumptionOnGoing && managedQueue.nonEmpty) {
          isWSQueueConsumptionOnGoing = true
          sendMessageToWSQueue(queue)
        }
      case None =>
        // This retry repeats every 15 seconds until a queue is set or the actor stops.
        logger.warn("No queue is set, re-scheduling consumeNext once")
        // since there is no queue set, try again after 15 seconds
        context.system.scheduler.scheduleOnce(15 seconds, self, ConsumeNext)(
          context.dispatcher,
          self
        )
    }
  }

  /**
   * Each way a connection can end resets the counter to 0 before reconnecting, so a connection
   * that once worked gets the full retry budget again.
   */
  private def terminatedWS: Receive = {
    case Disconnected(result) =>
      result match {
        case Failure(exception) =>
          logger.error("WS Disconnected with error", exception);
        case Success(value) =>
          logger.error("WS Disconnected without error");
      }
      reconnectionAttempt = 0 // since this was created fresh.
      setUnitializedAndConnect()
    case Status.Success(status) =>
      logger.info(
        "WS connection stream completed with status `{}`, changing behaviour.",
        status
      )
      reconnectionAttempt = 0 // since this was created fresh.
      setUnitializedAndConnect()
    case Status.Failure(ex) =>
      logger.error("WS connection failed to setup, changing behaviour.", ex)
      reconnectionAttempt = 0 // since this was created fresh.
      setUnitializedAndConnect()
    case Done =>
      logger.info(
        "WS connection stream completed with DONE message, changing behaviour."
      )
      reconnectionAttempt = 0 // since this was created fresh.
      setUnitializedAndConnect()
    case Uninitialize =>
      reconnectionAttempt = 0 // since this was created fresh.
      setUnitializedAndConnect()
  }
  private def receivingResponse: Receive = {
    case response: WSResponse =>
      consumeNewMessage(response)
  }

  /**
   * A text containing "KeepAlive" is dropped when messages are already queued. Only the change
   * from empty to one message sends ConsumeNext. For example, A arrives and the size becomes 1, so
   * ConsumeNext is sent. B arrives and the size becomes 2, with no kick. A's ConsumedSuccessfully
   * dequeues A, sees B and sends ConsumeNext.
   */
  private def consumeNewMessage(msg: WSResponse): Unit = {
    logger.debug("Response/Notification received {}", msg.msg)
    if (
      !msg.msg
        .contains("KeepAlive") || !(managedQueue.nonEmpty)
    ) { // Skip keep alive messages while other messages are pending
      managedQueue += WSMessage(msg.msg)
      if (managedQueue.size == 1) {
        self ! ConsumeNext
      }
    }
  }

  /**
   * Peeks instead of dequeuing, so the message stays queued until confirmed. After any failure
   * Uninitialize reconnects, and the same head is offered again once connectionEstablished sends
   * ConsumeNext.
   */
  private def sendMessageToWSQueue(
    queue: SourceQueueWithComplete[Message]
  ): Unit = {

    Try(managedQueue.front) match {
      case Success(value) =>
        val msg: String = value.msg
        // The callback runs on the dispatcher, not inside the actor. It only sends messages to
        // self and leaves actor state alone.
        queue.offer(TextMessage(msg)).onComplete {
          case Failure(NonFatal(exception)) =>
            logger.error(
              "Error when sending message to websocket queue " + msg + ".",
              exception
            );
            self ! Uninitialize
          case Success(value) =>
            value match {
              case QueueOfferResult.Dropped =>
                logger.error(
                  """
                           |Unreachable State, current queue system should not drop any message.
                           |""".stripMargin
                )
                self ! Uninitialize
              case QueueOfferResult.Enqueued =>
                logger.debug(
                  "Enqueued message in websocket queue {}.",
                  msg
                );
                self ! ConsumedSuccessfully
              case QueueOfferResult.QueueClosed =>
                logger.error(
                  "Websocket queue closed. Reconnect to create a new queue."
                )
                self ! Uninitialize
              case QueueOfferResult.Failure(cause) =>
                logger.error("Error when sending message to queue,", cause)
                self ! Uninitialize
            }
        }(context.dispatcher)
      // Nothing to send; the in-flight flag stays as the caller set it.
      case Failure(exception) =>
        logger.info("Message queue is empty.")
    }
  }

  /**
   * Cancels the keep-alive timer and completes the source queue, which ends the outgoing stream
   * for the open connection.
   */
  override def postStop(): Unit = {
    super.postStop()
    pinger.cancel()
    websocketQueue.foreach(_.complete())
    websocketQueue = None
    logger.info("Calling in post stop in re-connectable ws.")
  }

  /**
   * Logs any message that none of the chained handlers matched.
   */
  override def unhandled(message: Any): Unit = {
    super.unhandled(message)
    logger.warn("Unhandled message : {} ", message)
  }
}
