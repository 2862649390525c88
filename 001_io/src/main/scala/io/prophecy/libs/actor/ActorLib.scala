/*
 * Gathers Akka actor, Akka HTTP and Akka Streams names into one trait, so code that mixes it in
 * can use them without importing the akka packages. Most entries pair a type alias with a val
 * bound to the companion object, so one name works both as a type and for construction or pattern
 * matching. The websocket stream aliases fix their element and materialized types, whatever
 * arguments they are given.
 */
package io.prophecy.libs.actor

trait ActorLib {
  /**
   * A plain string naming the backing library; where ActorLib is used as a value inside a class
   * mixing in this trait, it resolves to this string and not to the trait.
   */
  val ActorLib = "akka"

  type Actor = akka.actor.Actor
  val Actor = akka.actor.Actor
  type Props = akka.actor.Props
  val Props = akka.actor.Props
  type ActorSystem = akka.actor.ActorSystem
  val ActorSystem = akka.actor.ActorSystem
  type PoisonPill = akka.actor.PoisonPill
  val PoisonPill = akka.actor.PoisonPill
  type ActorSelection = akka.actor.ActorSelection
  type Scheduler = akka.actor.Scheduler
  type ActorContext = akka.actor.ActorContext
  type ActorRef = akka.actor.ActorRef
  val ActorRef = akka.actor.ActorRef
  type Cancellable = akka.actor.Cancellable

  // Supervision
  val Status = akka.actor.Status
  val ReceiveTimeout = akka.actor.ReceiveTimeout
  val Terminated = akka.actor.Terminated
  type Terminated = akka.actor.Terminated
  type SupervisorStrategy = akka.actor.SupervisorStrategy
  val SupervisorStrategy = akka.actor.SupervisorStrategy
  /**
   * Only the directive value is exported, with no type alias, so it can be returned from a decider
   * but not written as a type.
   */
  val Resume = akka.actor.SupervisorStrategy.Resume
  type OneForOneStrategy = akka.actor.OneForOneStrategy
  val OneForOneStrategy = akka.actor.OneForOneStrategy

  // Http Related
  type ParsingResult = akka.http.scaladsl.model.HttpHeader.ParsingResult
  val ParsingResult = akka.http.scaladsl.model.HttpHeader.ParsingResult

  val Http = akka.http.scaladsl.Http
  type HttpMessage = akka.http.scaladsl.model.HttpMessage
  val HttpMethods = akka.http.scaladsl.model.HttpMethods
  type HttpMethod = akka.http.scaladsl.model.HttpMethod
  val HttpMethod = akka.http.scaladsl.model.HttpMethod
  type HttpRequest = akka.http.scaladsl.model.HttpRequest
  val HttpRequest = akka.http.scaladsl.model.HttpRequest
  type HttpResponse = akka.http.scaladsl.model.HttpResponse
  val HttpResponse = akka.http.scaladsl.model.HttpResponse
  type HttpExt = akka.http.scaladsl.HttpExt
  val HttpEntity = akka.http.scaladsl.model.HttpEntity
  val ContentTypes = akka.http.scaladsl.model.ContentTypes
  val HttpHeader = akka.http.scaladsl.model.HttpHeader
  type HttpHeader = akka.http.scaladsl.model.HttpHeader
  val GET = akka.http.scaladsl.model.HttpMethods.GET
  /**
   * Unlike GET above, which is only the method constant, this is the RequestBuilding builder that
   * produces a whole HttpRequest, as in Get(uri).
   */
  val Get = akka.http.scaladsl.client.RequestBuilding.Get
  val POST = akka.http.scaladsl.model.HttpMethods.POST
  val WebSocketRequest = akka.http.scaladsl.model.ws.WebSocketRequest
  type Uri = akka.http.scaladsl.model.Uri
  val Uri = akka.http.scaladsl.model.Uri
  type WebSocketUpgradeResponse = akka.http.scaladsl.model.ws.WebSocketUpgradeResponse
  val ClientConnectionSettings = akka.http.scaladsl.settings.ClientConnectionSettings
  type ClientTransport = akka.http.scaladsl.ClientTransport
  val ClientTransport = akka.http.scaladsl.ClientTransport

  val ByteString = akka.util.ByteString

  /**
   * T, U and V are ignored: Flow[TextMessage, TextMessage, Int] still means Flow[Message, Message,
   * Any], so the bounds only limit what callers may write.
   */
  type Flow[T <: Message, U <: Message, V] = akka.stream.scaladsl.Flow[akka.http.scaladsl.model.ws.Message, akka.http.scaladsl.model.ws.Message, Any]
  val Flow = akka.stream.scaladsl.Flow
  type FlowMessageFuture[T <: Message, U <: Message, V <: scala.concurrent.Future[WebSocketUpgradeResponse]] = akka.stream.scaladsl.Flow[akka.http.scaladsl.model.ws.Message, akka.http.scaladsl.model.ws.Message, scala.concurrent.Future[akka.http.scaladsl.model.ws.WebSocketUpgradeResponse]]
  type Message = akka.http.scaladsl.model.ws.Message
  val TextMessage = akka.http.scaladsl.model.ws.TextMessage
  /**
   * Aliases the concrete ActorMaterializer rather than the abstract stream Materializer, which
   * matches what Materializer.apply returns.
   */
  type Materializer = akka.stream.ActorMaterializer
  type SourceQueueWithComplete[T <: Message] = akka.stream.scaladsl.SourceQueueWithComplete[akka.http.scaladsl.model.ws.Message]
  type Timeout = akka.util.Timeout
  val Timeout = akka.util.Timeout

  type Done = akka.Done
  val Done = akka.Done
  val Source = akka.stream.scaladsl.Source
  /**
   * The parameters are ignored here too, so this is always a Source of Message that materializes
   * the queue type above.
   */
  type Source[T <: Message, U <: SourceQueueWithComplete[Message]] = akka.stream.scaladsl.Source[akka.http.scaladsl.model.ws.Message, akka.stream.scaladsl.SourceQueueWithComplete[akka.http.scaladsl.model.ws.Message]]
  val OverflowStrategy = akka.stream.OverflowStrategy
  val QueueOfferResult = akka.stream.QueueOfferResult
  /**
   * The parameters are likewise ignored; this Sink always takes Message and materializes a
   * Future[Done].
   */
  type Sink[T <: Message, U <: scala.concurrent.Future[Done]] = akka.stream.scaladsl.Sink[akka.http.scaladsl.model.ws.Message, scala.concurrent.Future[akka.Done]]
  val Sink = akka.stream.scaladsl.Sink
  val Keep = akka.stream.scaladsl.Keep
  val pattern = akka.pattern.Patterns
  type TextMessage = akka.http.scaladsl.model.ws.TextMessage
  type StreamTcpException = akka.stream.StreamTcpException
}
