package io.prophecy.libs.utils

import java.io.{PrintWriter, StringWriter}
import scala.annotation.tailrec
import scala.reflect.ClassTag

/**
 * Adds extensions to Exception class
 */
trait ExceptionExtensions {

  /**
   * Every operation here walks the cause chain and includes the receiver itself as its first link.
   */
  implicit class ExceptionExtension(e: Throwable) {

    @tailrec
    private final def getFirstNonNullMessage(e: Throwable): Option[String] =
      if (e == null)
        None
      else
        // A null message moves on to the cause, so an empty-message wrapper still reports a nested
        // message.
        Option(e.getMessage) match {
          case Some(m) => Some(m)
          case None    => getFirstNonNullMessage(e.getCause)
        }

    /**
     * @return
     *   top-most nested [[Throwable.getMessage]] or default message including exception class name if all messages are
     *   null
     */
    def getNonNullMessage: String =
      getFirstNonNullMessage(e).getOrElse(s"Unknown Error: ${e.getClass.getSimpleName}")

    /**
     * @return
     *   exception stack trace lines as a [[List]]
     */
    def getStackTraceLines: List[String] = {
      val sw = new StringWriter
      e.getStackTrace
      e.printStackTrace(new PrintWriter(sw))
      sw.toString.split("\n").toList
    }

    // Lazily walks the cause chain starting at `t`
    private final def recursiveGetCauses(t: Throwable): Iterator[Throwable] =
      new Iterator[Throwable] {
        var cur: Throwable = t
        override def hasNext: Boolean = cur != null
        override def next(): Throwable =
          cur match {
            // Calling next after hasNext is false throws, as the Iterator contract requires.
            case null => throw new NoSuchElementException("next on empty iterator")
            case r =>
              // Advancing before returning yields one link per call, and laziness lets exists and
              // find stop at the first match.
              cur = r.getCause
              r
          }
      }

    /**
     * @return
     *   [[Iterator]] containing exception cause chain starting with this exception object
     */
    def getCauses: Iterator[Throwable] =
      recursiveGetCauses(e)

    /**
     * @throws java.util.NoSuchElementException
     *   if root cause is null (this Throwable is null)
     * @return
     *   lowest (root) cause of this Throwable
     */
    def getRootCause: Throwable = {
      // Unlike getCauses, which yields an empty iterator for null, this throws.
      if (e == null) throw new NoSuchElementException("getRootCause on null Throwable")

      var cur = e
      var nxt = cur.getCause
      // An exception with no cause is returned as its own root.
      while (nxt != null) {
        cur = nxt
        nxt = cur.getCause
      }
      cur
    }

    /**
     * Checks if any of the exceptions in this exception's cause chain has the type `T`.
     *
     * @tparam T
     *   type to check against
     * @return
     *   true if this exception's cause chain contains an exception of type `T`, false otherwise
     */
    def hasCauseOfType[T <: Throwable: ClassTag]: Boolean = {
      val causes: Iterator[Throwable] = getCauses
      val c:      Class[_]            = implicitly[ClassTag[T]].runtimeClass
      // isInstance also matches subclasses of T, and the receiver counts as a cause.
      causes.exists(x => c.isInstance(x))
    }

    /**
     * Finds the first cause in the exception's cause chain that matches the given partial function's domain and applies
     * the partial function to that cause.
     *
     * @param pf
     *   partial function to match causes against and map over the first match
     * @tparam T
     *   returned object type
     *
     * @return
     *   `Some[T]` if a matching cause was found, `None` otherwise
     */
    def findCauseMatching[T](pf: PartialFunction[Throwable, T]): Option[T] =
      // Only the first link inside the domain of pf is mapped, and pf is applied to that one
      // alone.
      getCauses.find(pf.isDefinedAt).map(pf)
  }

}
