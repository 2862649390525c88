/*
 * Outcome of a job run in a session: either Succeeded with a message, or Failed with the exception
 * that was thrown.
 */
package org.apache.spark.sql.event

sealed trait Result {
  val job: String
  val session: String
}

case class Succeeded(override val session: String,
                     override val job: String,
                     msg: String) extends Result

case class Failed(override val session: String,
                  override val job: String,
                  exception: Throwable) extends Result
