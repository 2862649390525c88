/*
 * Offloads a session's recorded run data and interims on a background actor, so the caller does
 * not block on the write. The object builds one daemonic actor system the first time it is used,
 * and a Spark shutdown hook terminates that system. apply makes a new offload actor for each call,
 * or a no-op actor when scheduled is true. Each offload actor runs the store's offload in a Future
 * on the system dispatcher under an instrumentation job id and description, then logs the counts
 * or the error. An actor that stays idle for the reap interval, or that receives Terminated, stops
 * itself with a PoisonPill.
 */
package org.apache.spark.sql.prophecy

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs._
import io.prophecy.libs.utils.FutureExtensions
import org.apache.spark.sql.databricks.DatabricksReflectionUtils
import org.apache.spark.sql.{MetricsCollector, ProphecyDebugger, SparkSession}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.util.ShutdownHookManager

import java.util.UUID
import io.prophecy.libs.actor.{Actor, ActorRef, ActorSystem, Props, Terminated}
import io.prophecy.libs.actor._

import scala.concurrent.{Await, ExecutionContextExecutor, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}
import scala.util.control.NonFatal

object ProphecyInterimsOffloadActor extends AutoCloseable with LazyLogging {

  /**
   * Only the daemonic key, prefixed with ActorLib, is set here; every other setting falls back to
   * ConfigFactory.load().
   */
  implicit val system: ActorSystem = ActorSystem.create(
    "prophecy-interim-offload-actor",
    ConfigFactory.parseString(s"$ActorLib.daemonic=true").withFallback(ConfigFactory.load())
  )

  ShutdownHookManager.addShutdownHook(() => close())
  logger.info("added shutdown hook")

  override def close(): Unit = {
    logger.info("Terminating actor system from Spark Shutdown Hook")
    _close
  }

  /**
   * Being a lazy val, the body runs at most once, so calling close again does not terminate the
   * system a second time.
   */
  lazy val _close: Unit = {
    logger.info("Terminating Actor System")
    try {
      // If termination takes longer than 30 seconds, Await throws, and the catch logs the error
      // and prints a thread dump.
      val terminated = Await.result(system.terminate(), 30.seconds)
      logger.info("terminated: {}", terminated)
    } catch {
      case exception: Throwable =>
        logger.error("Failed to terminate actor system and thread pool", exception)
        ProphecyDebugger.printThreadDump()
    }
  }

  implicit val materializer: Materializer = Materializer(system)

  implicit def dispatcher: ExecutionContextExecutor = system.dispatcher

  /**
   * An actor that gets no message for this long receives ReceiveTimeout and stops itself.
   */
  private val ReapInterval: FiniteDuration = 30 minutes
  implicit val timeout: Timeout = Timeout(3 minute)

  def props(spark: SparkSession): Props = Props(new ProphecyInterimsOffloadActor(spark))

  /**
   * Each unscheduled call makes a new actor with a random UUID name, so calls never clash on
   * names; sessionId only appears in the log.
   */
  def apply(spark: SparkSession, sessionId: String, scheduled: Boolean = false): ActorRef =
    synchronized {
      if (!scheduled) system.actorOf(props(spark), UUID.randomUUID.toString)
      else {
        logger.info("Creating noop - event actor for session {} ", sessionId)
        system.actorOf(NoopEventActor.props())
      }
    }
}

class ProphecyInterimsOffloadActor(spark: SparkSession) extends Actor with ActorPathLogging with FutureExtensions {

  context.setReceiveTimeout(ProphecyInterimsOffloadActor.ReapInterval)

  private val databricksReflectionHelper = new DatabricksReflectionUtils(spark)

  val runner: DatabricksReflectionUtils.Runner = databricksReflectionHelper.runner

  /**
   * The by-name body runs inside the Future on the object's dispatcher, not on the actor's thread.
   */
  private def asyncWrite[T](body: => T): Future[T] =
    Future(
      spark.withProphecyJob(
        MetricsCollector.InstrumentationJobId,
        spark.withJobDescription(
          MetricsCollector.InstrumentationJobDescription, {
            // detach the write from any enclosing SQL execution
            spark.sparkContext.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, null)
            runner.runWith {
              body
            }
          }
        )
      )
    )(ProphecyInterimsOffloadActor.dispatcher)

  import ProphecyEventActor._

  override def receive: Receive = internalRequests orElse cleanUp

  /**
   * No reply goes back to the sender; the outcome is only logged, and on success the pair's sizes
   * are logged as the counts of component runs and interims.
   */
  private def internalRequests: Receive = { case Offload(store, interimDetails, offloadFlag, interimKeysForOffload) =>
    logger.info("received Offload request for {} from {}", store.uuid, sender().path.toStringWithoutAddress)
    asyncWrite {
      store.offload(interimDetails, offloadFlag, interimKeysForOffload)
    }.onComplete {
      case Failure(exception)        => logger.error("Error offloading execution metrics", exception)
      case Success((runs, interims)) =>
        logger.info("Offloaded run {}: {} component runs and {} interims", store.uuid, runs.size, interims.size)
    }(ProphecyInterimsOffloadActor.dispatcher)

  }

  private def cleanUp: Receive = {
    case ReceiveTimeout =>
      logger.info("Received timeout, killing self and child.")
      self ! PoisonPill
    case _: Terminated =>
      logger.error("Child actor bailed out, killing self")
      self ! PoisonPill
  }

  override def postStop(): Unit =
    logger.info("Calling in post stop.")

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    logger.error("Restarting actor in postRestart due to", reason)
    super.preRestart(reason, message)
  }

  override def postRestart(reason: Throwable): Unit = {
    logger.error("Restarting actor in postRestart due to", reason)
    super.postRestart(reason)
  }

  /**
   * Resume keeps the failed child's state; the strategy allows up to 100 retries within one
   * minute.
   */
  override val supervisorStrategy: SupervisorStrategy =
    OneForOneStrategy(maxNrOfRetries = 100, withinTimeRange = 1 minute) {
      case NonFatal(e) =>
        logger.warn("Resuming actor", e)
        Resume
    }

  /**
   * The message goes to the base handling first and is then logged as a warning.
   */
  override def unhandled(message: Any): Unit = {
    super.unhandled(message)
    logger.warn("Unhandled message: {}", message)
  }
}
