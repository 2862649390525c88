package io.prophecy.libs

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.encoders.{ExpressionEncoder, RowEncoder}
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.catalyst.expressions.codegen.UnsafeRowWriter
import org.apache.spark.sql.types.StructType

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Try, Failure, Success}

package object crosssupport {

  implicit class FutureCrossSupport[+T](val future: Future[T]) {
    /**
     * Transforms the result of __future__ with __s__.
     *
     * If __s__ throws, the returned future is completed with that failure
     * instead of never being completed.
     */
    def tryTransform[S](s: Try[T] => Try[S])(implicit executor: ExecutionContext): Future[S] = {
      val p = Promise[S]()

      future.onComplete {
        // Try catches a throw from s; flatten passes on a Failure that s returns.
        case success @ Success(_) => p complete Try(s(success)).flatten
        case failure @ Failure(_) => p complete Try(s(failure)).flatten
      }

      p.future
    }
  }

  /**
   * Unsafe Writers
   */

  class UnsafeRowWriterCrossSupport(val fields: Int) {
    val writer: UnsafeRowWriter = new UnsafeRowWriter(fields)

    def reset(): Unit = {
      // Call before writing each row so variable-length data starts over at the buffer's
      // beginning.
      writer.reset()
    }

    def getRow: UnsafeRow = {
      // The returned row shares the writer's buffer; copy it before the next reset.
      writer.getRow()
    }
  }

  /**
   * Catalyst Encoders/Decoders
   *
   * Row deserialization behind a consistent interface.
   */

  class RowEncoderCrossSupport(val schema: StructType) {
    /**
     * Resolved and bound once, so every deserialize call reuses one deserializer.
     */
    private val encoder = ExpressionEncoder(RowEncoder.encoderFor(schema)).resolveAndBind()
    private val deserializer = encoder.createDeserializer()

    def deserialize(row: UnsafeRow): Row = {
      deserializer.apply(row)
    }
  }
}
