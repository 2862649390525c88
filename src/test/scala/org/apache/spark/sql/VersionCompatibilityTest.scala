/*
 * Checks that the compact version string pairs the library version with the running Spark version,
 * then calls checkProphecyLibsCompatibility with versions built from the current one. The default
 * check accepts the current version and rejects it with .1 added, while the minor, major and new
 * modes each accept one version and reject another.
 */
package org.apache.spark.sql

import io.prophecy.libs.Version
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class VersionCompatibilityTest extends AnyFunSuite {
  private val session = ProphecySparkSession(SparkTestSession.spark)

  test("the shipped version passes the check, incompatible ones are rejected by mode") {
    assert(Version.compact == s"${Version.current}(spark ${SparkTestSession.spark.version})" && !Version.current.contains("$"))
    // Say the current version were 1.9.3: minor accepts 1.9.99 but not 1.10.0, major accepts
    // 1.10.0 but not 2.0.0, and new accepts 0.0.1 but rejects 91.9.3.
    val Array(major, minor, _*) = Version.current.split("\\.")
    session.checkProphecyLibsCompatibility()
    session.checkProphecyLibsCompatibility(Version.current)
    session.checkProphecyLibsCompatibility(s"$major.$minor.99", "minor")
    session.checkProphecyLibsCompatibility(s"$major.${minor.toInt + 1}.0", "major")
    session.checkProphecyLibsCompatibility("0.0.1", "new")
    assert(intercept[Exception](session.checkProphecyLibsCompatibility(Version.current + ".1")).getMessage
      .startsWith("Prophecy libs expected version"))
    assertThrows[Exception](session.checkProphecyLibsCompatibility(s"$major.${minor.toInt + 1}.0", "minor"))
    assertThrows[Exception](session.checkProphecyLibsCompatibility(s"${major.toInt + 1}.0.0", "major"))
    assertThrows[Exception](session.checkProphecyLibsCompatibility("9" + Version.current, "new"))
  }
}
