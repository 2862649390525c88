/*
 * Holds a table's short name, qualified table and database names, and a create flag, convertible
 * to JSON.
 */
package org.apache.spark.sql.executionmetrics.evolutions

import play.api.libs.json.Json

case class TableDetails(name: String,
                        fullyQualifiedName: String,
                        fullyQualifiedDBName: String,
                        createTable: Boolean = false)

/**
 * Implicit macro-derived Play JSON Format, mapping each case class field to a same-named JSON key.
 */
object TableDetails {implicit val format = Json.format[TableDetails]}
