/*
 * Defines a CustomToken case class carrying one string; UN_OP("a") equals UN_OP("a") but not
 * UN_OP("b").
 */
package io.prophecy.abinitio.xfr.parse

case class UN_OP(str: String) extends CustomToken
