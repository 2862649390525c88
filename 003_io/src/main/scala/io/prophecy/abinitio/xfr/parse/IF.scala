/*
 * A CustomToken without fields; IF() equality and hashing depend only on its type.
 */
package io.prophecy.abinitio.xfr.parse

case class IF() extends CustomToken
