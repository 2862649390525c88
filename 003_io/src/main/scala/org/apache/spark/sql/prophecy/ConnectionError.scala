/*
 * Defines the numeric error codes and message templates for reverse-websocket connection failures,
 * plus the exceptions that report them. ErrorCode holds each integer and can be read from and
 * written to Play JSON. Each ConnectionError entry pairs one code with a %s template.
 * ConnectionException formats that template with the caller's parameters and carries an optional
 * cause. Its subclasses fix the error entry, the cause, or both.
 */
package org.apache.spark.sql.prophecy

import enumeratum.values.{IntEnum, IntEnumEntry, IntPlayJsonValueEnum}
import enumeratum.{Enum, EnumEntry}

import scala.collection.immutable.IndexedSeq

/**
 * The integer value, not the object name, is what the Play JSON format reads and writes.
 */
sealed abstract class ErrorCode(val value: Int) extends IntEnumEntry

object ErrorCode
    extends IntEnum[ErrorCode]
    with IntPlayJsonValueEnum[ErrorCode] {

  case object SSL extends ErrorCode(50000)
  case object UnknownHost extends ErrorCode(50010)
  case object ConnectionFailed extends ErrorCode(50020)
  case object WebsocketUpgrade extends ErrorCode(50030)
  case object IndexUrl extends ErrorCode(50040)
  case object StreamTcp extends ErrorCode(50050)
  case object Unknown extends ErrorCode(50100)

  /**
   * findValues collects the case objects above; as an enumeratum value enum, their integers must
   * stay distinct.
   */
  val values: IndexedSeq[ErrorCode] = findValues

}
/**
 * message is a String.format template whose %s is filled in by ConnectionException.
 */
sealed abstract class ConnectionError(
                                       val code: ErrorCode,
                                       val message: String,
                                     ) extends EnumEntry

object ConnectionError extends Enum[ConnectionError] {
  case object SSLError
    extends ConnectionError(
      ErrorCode.SSL,
      "Reverse Websocket did not connect (SSL Error, could not connect to %s)",
    )
  case object UnknownHostError
    extends ConnectionError(
      ErrorCode.UnknownHost,
      "Reverse Websocket did not connect (Unknown Host %s)",
    )
  case object ConnectionFailureError
    extends ConnectionError(
      ErrorCode.ConnectionFailed,
      "Reverse Websocket did not connect (Could not connect to %s)",
    )
  case object WebsocketUpgradeFailureError
    extends ConnectionError(
      ErrorCode.WebsocketUpgrade,
      "Reverse Websocket did not connect (Could not upgrade. HTTP status %s) ",
    )
  case object IndexUrlFailureError
    extends ConnectionError(
      ErrorCode.IndexUrl,
      "Reverse Websocket did not connect (Could not connect to %s)",
    )
  case object StreamTcpError
    extends ConnectionError(
      ErrorCode.StreamTcp,
      "Reverse Websocket did not connect (Stream Tcp Error, could not connect to %s) ",
    )
  /**
   * LibraryMismatch and UnknownError share code 50100, which is allowed because this enum is keyed
   * by entry name, not by code.
   */
  case object LibraryMismatch
    extends ConnectionError(ErrorCode.Unknown, "Library mismatch (%s)")

  case object UnknownError
    extends ConnectionError(ErrorCode.Unknown, "Reverse Websocket did not connect to %s")

  override def values: IndexedSeq[ConnectionError] = findValues

}

/**
 * IndexUrlFailedException("h") gives "Error 50040: Reverse Websocket did not connect (Could not
 * connect to h)". Fewer parameters than placeholders makes format throw while the exception is
 * built. A None cause becomes null.
 */
sealed abstract class ConnectionException(
                                    errorCode: ConnectionError,
                                    e: Option[Throwable],
                                    parameter: String*
                                  ) extends Exception(
  "Error " + errorCode.code.value + ": " + errorCode.message.format(
    parameter: _*
  ),
  e.orNull
)

/**
 * This subclass always wraps the given throwable as its cause.
 */
case class ServerSideConnectionException(
                                     errorCode: ConnectionError,
                                     e: Throwable,
                                     parameter: String*
                                   ) extends ConnectionException(errorCode, Some(e), parameter: _*)

case class IndexUrlFailedException(parameter: String*)
  extends ConnectionException(
    ConnectionError.IndexUrlFailureError,
    None,
    parameter: _*
  )

case class WebsocketUpgradeException(errorCode: ConnectionError, parameter: String*)
  extends ConnectionException(errorCode, None, parameter: _*)

case class LibraryMismatchException(exception: Throwable, parameters: String*)
  extends ConnectionException(ConnectionError.LibraryMismatch, Some(exception), parameters: _*)

/**
 * The cause is optional, and the message always uses the UnknownError template.
 */
case class UnknownException(exception: Option[Throwable], parameters: String*)
  extends ConnectionException(ConnectionError.UnknownError, exception, parameters: _*)
