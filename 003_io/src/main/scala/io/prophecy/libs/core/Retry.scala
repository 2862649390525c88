package io.prophecy.libs.core

import akka.actor.Scheduler
import akka.pattern.{after => later}
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.{FiniteDuration, Duration}
import scala.util.{Failure, Success, Try}
import scala.util.control.ControlThrowable

object Retry {
    private val logger = LoggerFactory.getLogger("Prophecy.Retry")
    /**
     * Attempt n waits retryDelay * delayFactor^(n-1), truncated to a whole count of retryDelay's
     * unit. With 500 ms and factor 2, attempts 1, 2 and 3 wait 500, 1000 and 2000 ms.
     */
    private def delayFunction(retryDelay: Duration, delayFactor: Double): Int => Option[FiniteDuration] = { attempt: Int =>
        Some(FiniteDuration((retryDelay.length * math.pow(delayFactor, attempt - 1)).toLong, retryDelay.unit))
    }
    val perRequestBuffer : FiniteDuration = new FiniteDuration(200, java.util.concurrent.TimeUnit.MILLISECONDS)

    trait ExceptionBlock {
        def apply(t: Throwable): Boolean

        /**
         * Lets any ExceptionBlock be used as a pattern in case clauses, matching only throwables
         * that apply accepts.
         */
        def unapply(t: Throwable): Option[Throwable] = Some(t).filter(apply)
    }

    object NonFatal extends ExceptionBlock {
        /**
         * Returns true if the provided `Throwable` is to be considered non-fatal, or false if it is to be considered fatal
         */
        override def apply(t: Throwable): Boolean = t match {
            // These are never retried. The failure is passed on unchanged.
            case _: VirtualMachineError | _: ThreadDeath | _: InterruptedException | _: LinkageError | _: ControlThrowable => false
            case _ => true
        }
    }

    object Async {
        /**
         *
         * @param fn     Arity-0 function that returns a future. Will be evaluated `attempts` times.
         * @param attempts Attempt to make, retries are made after attempt + 1 failure. This will impact total time it takes before operation fails
         *                 if attempts are set to a high number and operation is not cheap.
         * @param ec       Execution context to run attempts.
         */
        def immediate[T](fn: () => Future[T], attempts: Int = 3)
                        (implicit ec: ExecutionContext): Future[T] = retry(fn, attempts, 0)

        /**
         *
         * @param fn       function that returns a future. Will be evaluated `attempts` times.
         * @param attempts   Number of attempts to make, retries are made after attempt + 1 failure, for example:
         *     {{{
         *         val future = Retry.Async.exponentialBackOff(function, attempts = 2)
         *         // will attempt to connect database 3 times if first two attemps fail.
         *     }}}
         * @param delayFactor Factor that will be used to calculate the next retry delay.
         *                    Next retry delay is calculated by `retryDelay * math.pow(delayFactor, attempt - 1)`
         * @param retryDelay  Periodicity with which retry attempts are made.
         * @param ec          Execution context.
         * @param scheduler   Akka scheduler used to create time delay between each attempt.
         */
        def exponentialBackOff[T](fn: () => Future[T],
                                  attempts: Int = 3,
                                  retryDelay: Duration = Duration(500L, java.util.concurrent.TimeUnit.MILLISECONDS),
                                  delayFactor: Double = 2.0, // double the delay on each retry.
                                  exceptionBlock: ExceptionBlock = NonFatal)(implicit ec: ExecutionContext, scheduler: Scheduler): Future[T] =
            // Counting starts at 0 and one last try runs once the count reaches attempts. So
            // attempts = 3 evaluates fn up to 4 times.
            retry(fn, attempts, delayFunction(retryDelay, delayFactor), 0, exceptionBlock)

        /**
         * One shared function serves every type pair. The cast only changes the static type,
         * because the function ignores its argument.
         */
        def scalaAnyToNone[A, B]: A => Option[B] = none.asInstanceOf[A => Option[B]]

        private val none: Any => None.type = (_: Any) => None

        private def retry[T](attempt: () => Future[T], maxAttempts: Int, attempted: Int)
                            (implicit ec: ExecutionContext): Future[T] =
            // no delays are ever scheduled here, so no scheduler is needed
            retry(attempt, maxAttempts, scalaAnyToNone, attempted)(ec, null)

        private def retry[T](attempt: () => Future[T], maxAttempts: Int,
                             delayFunction: Int => Option[FiniteDuration], attempted: Int,
                             exceptionBlock: ExceptionBlock = NonFatal)
                            (implicit ec: ExecutionContext, scheduler: Scheduler): Future[T] = {
            // Turns a non-fatal exception thrown by the attempt itself into a failed future.
            def tryAttempt(attempt: () => Future[T]): Future[T] =
                try attempt() catch {
                    case NonFatal(exc) => Future.failed(exc)
                }

            require(maxAttempts >= 0, "Parameter maxAttempts must >= 0.")
            require(attempt ne null, "Parameter attempt should not be null.")
            // Only attempts made here are recovered. The final one in the else branch passes its
            // failure straight to the caller.
            if (maxAttempts - attempted > 0) {
                val result = tryAttempt(attempt)
                // A null future from fn is returned as is and never retried.
                if (result eq null) result
                else {
                    val nextAttempt = attempted + 1
                    result recoverWith {
                        // Failures the block rejects propagate without any further attempt.
                        case exceptionBlock(_) =>
                            delayFunction(nextAttempt) match {
                                case Some(delay: FiniteDuration) =>
                                    // Delays shorter than one unit skip the scheduler and retry at
                                    // once.
                                    if (delay.length < 1L) retry(attempt, maxAttempts, delayFunction, nextAttempt, exceptionBlock)
                                    else later(delay, scheduler)(retry(attempt, maxAttempts, delayFunction, nextAttempt, exceptionBlock))
                                case None =>
                                    // no delay
                                    retry(attempt, maxAttempts, delayFunction, nextAttempt, exceptionBlock)

                                case null => // a null from delayFunction fails the future
                                    Future.failed[T](new IllegalArgumentException("The delayFunction of retry should not return null."))
                            }
                    }
                }
            } else tryAttempt(attempt)
        }
    }

    /*
        Tail recursive immediate retries to evaluate passed function.
     */
    object Sync {
        /**
         * The recursion compiles to a loop, so a large attempts value does not grow the stack.
         */
        @tailrec
        def immediate[T](fn: => T,
                         attempts: Int = 3,
                         exceptionBlock: ExceptionBlock = NonFatal): Try[T] = Try(fn) match {
            case Success(value) => Success(value)
            // Retries only while attempts is above zero, so fn runs at most attempts + 1 times.
            // Each retried failure's stack trace goes to stderr, not to the logger.
            case Failure(exceptionBlock(e)) if attempts > 0 =>
                e.printStackTrace()
                immediate(fn, attempts - 1, exceptionBlock)

            case Failure(exception) => Failure(exception)
        }
    }
}
