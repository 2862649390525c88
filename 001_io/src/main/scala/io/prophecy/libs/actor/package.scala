/*
 * Makes ActorLib's members, Akka's ask and future-timeout helpers, and its path and WebSocket
 * routing directives available through one import of the actor package.
 */
package io.prophecy.libs

import akka.http.scaladsl.server.directives.{PathDirectives, WebSocketDirectives}
import akka.pattern.{AskSupport, FutureTimeoutSupport}

package object actor
    extends actor.ActorLib with AskSupport with FutureTimeoutSupport with PathDirectives with WebSocketDirectives
