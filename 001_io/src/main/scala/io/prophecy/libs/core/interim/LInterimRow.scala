/*
 * Sorts interim contents by record count and pairs a component's optional run and interims string
 * with a record total.
 */
package io.prophecy.libs.core.interim

object LInterimContentOrdering extends Ordering[LInterimContent] {
  override def compare(x: LInterimContent, y: LInterimContent): Int = {
    // A missing count counts as zero, so None against Some(5) compares as 0 versus 5, giving a
    // negative result.
    val a = x.numRecords.getOrElse(0L)
    val b = y.numRecords.getOrElse(0L)
    a.compareTo(b)
  }
}

case class ComponentRunIdAndInterims(componentId: String, runOpt: Option[String], interims: String)

case class ComponentRunIdAndInterimsExtended(entry: ComponentRunIdAndInterims, records: Long)
