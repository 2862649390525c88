/*
 * Defines BEGIN as a CustomToken case class with no fields, so every BEGIN() instance equals every
 * other.
 */
package io.prophecy.abinitio.xfr.parse

case class BEGIN() extends CustomToken
