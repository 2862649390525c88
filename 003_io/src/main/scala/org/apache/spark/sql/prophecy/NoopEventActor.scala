/*
 * Defines an actor that silently discards every message it receives, plus a factory for its Props.
 */
package org.apache.spark.sql.prophecy

import io.prophecy.libs.actor.{Actor, Props}

object NoopEventActor {
  def props(): Props = Props(new NoopEventActor())
}

class NoopEventActor extends Actor with ActorPathLogging {
  override def receive: Receive = process()

  // accepts and ignores every message
  private def process(): Receive = {
    case _ =>
  }
}
