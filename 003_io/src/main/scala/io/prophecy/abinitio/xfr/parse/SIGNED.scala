/*
 * Field-less CustomToken; match it by type or as SIGNED().
 */
package io.prophecy.abinitio.xfr.parse

case class SIGNED() extends CustomToken
