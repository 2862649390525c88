package io.prophecy.abinitio.dml

import io.prophecy.libs._

import scala.util.parsing.input.{NoPosition, Position, Reader}

class SchemaTokenReader(tokens: Seq[SchemaToken]) extends Reader[SchemaToken] {
  /**
   * Throws on an empty sequence; check atEnd first.
   */
  override def first: SchemaToken = tokens.head
  override def atEnd: Boolean = tokens.isEmpty
  override def pos: Position = tokens.headOption.map(_.pos).getOrElse(NoPosition)
  override def rest: Reader[SchemaToken] = new SchemaTokenReader(tokens.tail)

  // Runs in the constructor, so with debugTokens on, every rest call logs the next ten tokens
  // again.
  if (pSchemaParser.debugTokens) {
    pSchemaParser.LOGGER.info("TOKENS: " + tokens.take(10).toString())
  }
}

case class FFSchemaRecords(recordDefinitions: Seq[FFSchemaRecordDefinition])             extends FFAST
case class FFSchemaRows(rows: Seq[FFSchemaRow])                                          extends FFAST
case class FFSchemaRecordDefinition(schemaRecord: FFSchemaRecord, name: Option[String] = None) extends FFAST
