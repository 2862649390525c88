package io.prophecy.libs.utils

import io.prophecy.libs.actor.{Scheduler, after}

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Success, Try}

/**
 * Adds extensions to Scala Future class
 */
trait FutureExtensions {

  implicit class FutureExtension[T](f: Future[T]) {

    /**
     * @param ec
     *   implicit execution context
     *
     * @return
     *   future that does not fail and instead wraps result in a [[Success]] or [[scala.util.Failure]] when original
     *   future succeeds or fails, respectively
     */
    def safe(implicit ec: ExecutionContext): Future[Try[T]] =
      // Both outcomes become a successful future, so the Failure carries the error instead of
      // failing the future.
      f.transform(Success(_))

    /**
     * @param timeout
     *   how long to wait for the future object before timing out
     * @param dispatcher
     *   execution context for scheduling timeouts
     * @param scheduler
     *   action scheduler during timeouts
     *
     * @return
     *   [[Future.firstCompletedOf]] first completed out of `this` future or a [[TimeoutException]] a defined duration
     *   after a `this` future is created
     */
    def withTimeout(
      timeout:    FiniteDuration
    )(implicit dispatcher: ExecutionContext,
      scheduler:  Scheduler
    ): Future[T] =
      // The timer starts when this is called, and f keeps running after a timeout because futures
      // cannot be cancelled.
      Future.firstCompletedOf(
        List(
          f,
          after(
            timeout,
            scheduler)(
            Future(Await.result(f, 0.seconds))(dispatcher)
              .recover {
                // A zero-wait Await throws TimeoutException while f is unfinished, so this
                // replaces it with one naming the limit.
                case _: TimeoutException => throw new TimeoutException(s"Future timed out after $timeout")
                // If f finished just before the check, its own failure passes through unchanged.
                case e                   => throw e
              }(
                dispatcher
              ))(
            dispatcher
          )
        )
      )(dispatcher)
  }

}
