/*
 * Defines INT as a CustomToken case class without fields, so all its instances are
 * interchangeable.
 */
package io.prophecy.abinitio.xfr.parse

case class INT() extends CustomToken
