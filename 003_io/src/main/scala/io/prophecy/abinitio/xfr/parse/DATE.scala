/*
 * Defines DATE as a CustomToken carrying no data, only its type.
 */
package io.prophecy.abinitio.xfr.parse

case class DATE() extends CustomToken
