/*
 * Gathers every lineage plan parser into one list: seven parsers named here, followed by the
 * availableParsers lists of nine grouping objects, appended in the order written.
 */
package io.prophecy.libs.lineage.parsers

import io.prophecy.libs.lineage.{LocalRelationParser, LogicalPlanParser, LogicalRDDParser, LogicalRelationParser, UnionParser, ViewParser, WriteToDataSourceV2Parser}

object Parsers {

  /**
   * The existential element type lets parsers for different plan node types share one list, and
   * each ++ keeps the order of both sides.
   */
  val availableParsers: List[LogicalPlanParser[_]] = List(
    UnionParser,
    LocalRelationParser,
    LogicalRelationParser,
    LogicalRDDParser,
    ViewParser,
    WriteToDataSourceV2Parser,
    WriteToMicroBatchDataSourceParser
  ) ++ UnaryNode23.availableParsers ++
    V2CreateTablePlan.availableParsers ++
    BinaryNode23.availableParsers ++
    LeafNode23.availableParsers ++
    LeafNode31.availableParsers ++
    LeafNode32.availableParsers ++
    UnaryNode3.availableParsers ++
    UnaryNode31.availableParsers ++
    UnaryNode32.availableParsers

}
