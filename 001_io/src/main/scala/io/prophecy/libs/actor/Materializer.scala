/*
 * Creates an ActorMaterializer from the implicit or explicitly passed ActorSystem.
 */
package io.prophecy.libs.actor

import akka.stream.ActorMaterializer

object Materializer {
  def apply(implicit systemProvider: ActorSystem): Materializer = {
    ActorMaterializer()(systemProvider)
  }
}
