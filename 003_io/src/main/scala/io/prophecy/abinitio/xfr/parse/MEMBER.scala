/*
 * CustomToken subtype without fields, so all MEMBER() instances compare equal.
 */
package io.prophecy.abinitio.xfr.parse

case class MEMBER() extends CustomToken
