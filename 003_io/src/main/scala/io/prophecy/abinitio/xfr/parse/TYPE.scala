/*
 * Declares TYPE, a fieldless CustomToken told apart from others only by its class.
 */
package io.prophecy.abinitio.xfr.parse

case class TYPE()           extends CustomToken
