package io.prophecy.libs.utils

import com.typesafe.scalalogging.LazyLogging
import scala.collection.compat._
import scala.concurrent.{ExecutionContext, Future, blocking}

trait TraversableExtensions {

  implicit class SeqWrapper[A, CC[X] <: Iterable[X]](underlying: CC[A])
      extends LazyLogging {

    /** Sequentially iterates through the sequence and calls f(elem) to get a
      * Future for each element.
      */
    def mapAsyncSequential[B](f: A => Future[B])(
      implicit ec:               ExecutionContext,
      bf:                        BuildFrom[CC[A], B, CC[B]]
    ): Future[CC[B]] = {
      val it = underlying.iterator
      val b  = bf.newBuilder(underlying)

      def loop(): Future[CC[B]] = {
        if (it.hasNext) {
          // f for the next element is called only after the previous Future succeeds; a failure
          // ends the loop.
          f(it.next()).flatMap { r =>
            b += r
            loop()
          }
        } else {
          Future.successful(b.result())
        }
      }

      loop()
    }

    /** Calls f(elem) for each element up front and then collects the results
      * in order into a single Future.
      */
    def mapAsyncParallel[B](f: A => Future[B])(
      implicit ec:             ExecutionContext,
      bf:                      BuildFrom[CC[A], B, CC[B]]
    ): Future[CC[B]] = {
      // toVector forces every f call now, so all futures start before any result is awaited.
      val futures = underlying.iterator.map(f).toVector
      val b       = bf.newBuilder(underlying)
      def loop(i: Int): Future[CC[B]] = {
        if (i < futures.length) {
          futures(i).flatMap { r =>
            b += r
            loop(i + 1)
          }
        } else {
          Future.successful(b.result())
        }

      }

      loop(0)
    }

    /** Parallel map with max number of concurrent executions
      * @param concurrentInstances
      *   :Max Number of concurrent executions
      */
    def mapAsync[B](concurrentInstances: Int)(f: A => Future[B])(
      implicit ec:                       ExecutionContext,
      bf:                                BuildFrom[CC[A], B, CC[B]]
    ): Future[CC[B]] = {

      def throttled[B](a: A, sem: java.util.concurrent.Semaphore)(
        g:                A => Future[B]
      )(
        implicit ec: ExecutionContext
      ): Future[B] =
        // Acquiring blocks a thread; blocking lets a pool that supports it add threads meanwhile.
        Future(blocking(sem.acquire()))
          .flatMap(_ => g(a))
          .andThen {
            // Runs on success and failure, so a failed call still frees its permit.
            case _ => sem.release()
          }

      // Caps concurrent f calls at concurrentInstances; with zero permits acquire never returns.
      val sem = new java.util.concurrent.Semaphore(concurrentInstances)
      mapAsyncParallel(a => throttled(a, sem)(f))(ec, bf)

    }
  }
}
