/*
 * Combines SparkPlan, InterimExecBase and UnaryExecNode into one single-child plan trait.
 */
package org.apache.spark.sql

import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.UnaryExecNode

trait InterimExec2 extends SparkPlan with InterimExecBase with UnaryExecNode {

}
