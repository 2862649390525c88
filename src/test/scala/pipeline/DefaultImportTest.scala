/*
 * Exercises helpers brought in by the library's package import, as a pipeline would use them. Some
 * blocks set a Spark local property or session conf only while they run; others make keyed and
 * range lookups through the Python bridge's UDFUtils.
 */
package pipeline

import io.prophecy.libs._
import org.apache.spark.sql.{ProphecySparkSession, SparkTestSession}
import org.apache.spark.sql.functions._
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner

/** A pipeline's view of the library: everything through `import io.prophecy.libs._`. */
@RunWith(classOf[JUnitRunner])
class DefaultImportTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  test("withSubgraphName, withTargetId and withSparkProperty set the property for the block only") {
    def prop(key: String) = spark.sparkContext.getLocalProperty(key)
    val keys   = Seq("prophecy.subgraph.name", "prophecy.target.id", "k")
    // Values before the blocks, possibly null, to compare against once all of them have returned.
    val before = keys.map(prop)
    val seen = withSubgraphName("sub", spark) {
      // The innermost block reads all three properties while every wrapper is still open.
      withTargetId("t1", spark)(withSparkProperty("k", "v", spark)((prop("prophecy.subgraph.name"), prop("prophecy.target.id"), prop("k"))))
    }
    assert(seen == (("sub", "t1", "v")))
    assert(keys.map(prop) == before)
  }

  test("spark.withJobGroup, withProphecyJob and withSparkConf run the block with the setting and restore it") {
    def prop(key: String) = spark.sparkContext.getLocalProperty(key)
    val before = (prop("spark.jobGroup.id"), prop(ProphecySparkSession.ProphecyJobId), spark.conf.get("spark.sql.shuffle.partitions"))
    val seen = spark.withJobGroup("g", "d") {
      spark.withProphecyJob("job1") {
        spark.withSparkConf("spark.sql.shuffle.partitions" -> "7") {
          (prop("spark.jobGroup.id"), prop(ProphecySparkSession.ProphecyJobId), spark.conf.get("spark.sql.shuffle.partitions"))
        }
      }
    }
    assert(seen == (("g", "job1", "7")))
    // Job group, job id and shuffle partitions must all be back to what they were before.
    assert((prop("spark.jobGroup.id"), prop(ProphecySparkSession.ProphecyJobId), spark.conf.get("spark.sql.shuffle.partitions")) == before)
  }

  test("lookups through the Python bridge") {
    import io.prophecy.libs.python.{UDFUtils => Py}
    // Key a has two rows, v 1 then 2; the range lookup maps 1 to 5 onto in.
    Py.createLookup("py", Seq(("a", 1), ("a", 2)).toDF("k", "v"), spark, List("k"), List("v"))
    Py.createRangeLookup("pyRange", Seq((1, 5, "in")).toDF("lo", "hi", "r"), spark, "lo", "hi", List("r"))
    val got = Seq(("a", 3), ("b", 9)).toDF("k", "n").select(
      Py.lookup_count("py", List(col("k"))), Py.lookup_last("py", List(col("k"))).getField("v"),
      Py.lookup_row_reverse("py", List(col("k"))).getField("v"), Py.lookup("pyRange", List(col("n"))).getField("r")
    ).as[(Int, Option[Int], Seq[Int], String)].collect().toList
    // For a with 3: count 2, last v 2, reversed v 2 then 1, and 3 falls in 1 to 5. For b with 9:
    // no rows, so 0, None, empty and null.
    assert(got == List((2, Some(2), Seq(2, 1), "in"), (0, None, Nil, null)))
  }
}
