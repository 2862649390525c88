/*
 * Bundles the default presence check and the empty transformation collection into one parser
 * trait.
 */
package io.prophecy.libs.lineage

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

trait DefaultLogicalParser[T <: LogicalPlan] extends DefaultPlanExists[T] with DefaultTransformation[T]
