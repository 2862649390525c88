/*
 * Records a file path and a start-or-end flag as one CustomDefinition case.
 */
package io.prophecy.abinitio.xfr.ast

case class CustomMarkerIncludeDefinition(filePath: String, isStart: Boolean) extends CustomDefinition
