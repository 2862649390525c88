/*
 * Gives an actor a logger named after its path without the address, exposed as both logger and
 * log.
 */
package org.apache.spark.sql.prophecy

import com.typesafe.scalalogging.Logger
import io.prophecy.libs.actor.Actor
import org.slf4j.LoggerFactory

trait ActorPathLogging {
  this: Actor =>

  // logger named after the actor's path
  val logger = Logger(LoggerFactory.getLogger(self.path.toStringWithoutAddress))

  def log: Logger = logger

}
