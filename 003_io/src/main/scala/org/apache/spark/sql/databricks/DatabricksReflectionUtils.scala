/*
 * Chooses how Spark work is run so that Databricks credentials reach the threads running it. The
 * companion object looks up the Unity Catalog handle API once, by reflection, and keeps the result
 * as a Try. The class reads the cluster's catalog mode and builds a Runner from it. For a
 * LEGACY_TABLE_ACL cluster, the runner re-stores the credential captured from the creating thread.
 * Otherwise it wraps work in a UC handle when reflection worked, or runs it unchanged when
 * reflection failed.
 */
package org.apache.spark.sql.databricks

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.ProphecySparkSession.Extension.createSparkSessionExtension
import org.apache.spark.sql.{ProphecyDebugger, SparkSession}

import java.lang.reflect.Method
import scala.util.{Failure, Success, Try}

object DatabricksReflectionUtils extends LazyLogging {
  /**
   * Callers wrap a block in runWith so it runs inside whatever credential context the cluster
   * needs; Normal adds nothing.
   */
  sealed trait Runner {
    def runWith[T](thunk: => T): T
  }
  object Runner {
    case object Normal extends Runner {
      override def runWith[T](thunk: => T): T = thunk
    }

    case class UC(handle: AnyRef, runWithM: java.lang.reflect.Method) extends Runner {
      /**
       * The by-name thunk is wrapped in a Function0 to match the reflected runWith signature, and
       * the untyped result is cast back to T unchecked.
       */
      override def runWith[T](thunk: => T): T = runWithM.invoke(handle, () => thunk).asInstanceOf[T]
    }
  }

  case class UCReflectionEntities(
    unityCatalogClass:     Class[_],
    ucManager:             AnyRef,
    createHandleMethod:    () => AnyRef,
    captureHandleMethod:   () => AnyRef,
    runWithFunction:       java.lang.reflect.Method
  )

  /**
   * Resolved once, when the object initializes; if any class or method lookup throws, the whole
   * value becomes Failure and createRunner falls back to Runner.Normal.
   */
  private val ucReflectionEntities: Try[UCReflectionEntities] = try {
    val unityCatalogClass = Class.forName("com.databricks.unity.UCSManager$")
    val ucManager         = unityCatalogClass.getField("MODULE$").get(unityCatalogClass)

    // Tries the no-argument create first; if it is absent, uses the overload taking
    // CredentialDefaults and fills that argument from the Scala default-argument accessor
    // create$default$1.
    val createHandleMethod: () => AnyRef = try {
      val m = unityCatalogClass.getMethod("create")
      () => m.invoke(ucManager)
    } catch {
      case _: Throwable =>
        val m = unityCatalogClass.getMethod("create", Class.forName("com.databricks.unity.CredentialDefaults"))
        val d = unityCatalogClass.getMethod("create$default$1")
        () => m.invoke(ucManager, d.invoke(ucManager))
    }

    // Uses the same two-step lookup as create, here for capture.
    val captureHandleMethod: () => AnyRef = try {
      val m = unityCatalogClass.getMethod("capture")
      () => m.invoke(ucManager)
    } catch {
      case _: Throwable =>
        val m = unityCatalogClass.getMethod("capture", Class.forName("com.databricks.unity.CredentialDefaults"))
        val d = unityCatalogClass.getMethod("capture$default$1")
        () => m.invoke(ucManager, d.invoke(ucManager))
    }

    // Looked up with a Function0 parameter, which is why Runner.UC passes a lambda.
    val runWithFunction: Method = Class
      .forName("com.databricks.unity.UCSHandle")
      .getMethod("runWith", classOf[Function0[_]])

    Success(UCReflectionEntities(unityCatalogClass, ucManager, createHandleMethod, captureHandleMethod, runWithFunction))
  } catch {
    // Catches Throwable, so class-loading errors as well as missing methods end up as Failure.
    case e: Throwable =>
      logger.warn("Reflection failed. Falling back to Normal Runner")
      Failure(e)
  }

  // In the case of shared clusters, if a user has a credential on the main thread,
  // When creating threads in which to launch Spark actions,
  // access to the credential is lost because it is stored as a thread local variable
  // In order to preserve this credential, we get the uuid associated with the credential before the threads created
  // and then set its value inside the threads
  private val INHERITED_PREFIX = "spark.databricks.inherited."
  private val CREDKEYS_PREFIX  = "credentials.keys."
  // if not in shared cluster, LEGACY_TABLE_ACL, then API_TOKEN does not exist
  private val API_TOKEN_KEY = "spark.databricks.api.token"
  /**
   * Must stay below both prefix vals because object vals initialize in order. The result is
   * "spark.databricks.inherited.credentials.keys.spark.databricks.api.token".
   */
  private val API_TOKEN_INHERITED_CREDENTIAL_KEY = makeCredentialKey(API_TOKEN_KEY)
  private def makeCredentialKey(key: String): String = INHERITED_PREFIX + CREDKEYS_PREFIX + key

  def apply(spark: SparkSession): DatabricksReflectionUtils = new DatabricksReflectionUtils(spark)
}

class DatabricksReflectionUtils(val spark: org.apache.spark.sql.SparkSession) extends LazyLogging{
  /**
   * Set the UUID under which the credential is stored
   * Necessary to set in threads inside Spark tasks launched on a shared cluster
   */
  private def setCurrentUuid(v: String): Unit =
    // A SparkContext local property belongs to the calling thread and is inherited by threads it
    // creates, so the uuid follows the work.
    spark.sparkContext.setLocalProperty(DatabricksReflectionUtils.API_TOKEN_INHERITED_CREDENTIAL_KEY, v)

  /** Get Databricks credential from current environment */
  private def getCurrentCredentialValue: Option[String] = {
    // Reads the uuid stored under the inherited key, then looks up the token under that uuid; any
    // reflection error is logged and yields None.
    val uuid = ProphecyDebugger.localProperty(spark, DatabricksReflectionUtils.API_TOKEN_INHERITED_CREDENTIAL_KEY)
    try ProphecyDebugger.callScalaObjectMethod(spark, "org.apache.spark.credentials.CredentialContext", "getCredentialFromStore", List(DatabricksReflectionUtils.API_TOKEN_KEY, uuid)).asInstanceOf[Option[String]]
    catch {
      case e: Throwable =>
        logger.error("Error getting current credentials", e)
        None
    }
  }

  /** Set Databricks credential in current environment */
  def setCurrentCredentialValue(cred: Option[String]): Unit = {
    cred match {
      case None    => logger.warn("No credentials to set.")
      case Some(c) =>
        try {
          // Expiry one year ahead: 365 * 24 * 3600 * 1000 = 31,536,000,000 ms added to the current
          // time.
          val eol = System.currentTimeMillis() + 365L * 24 * 3600 * 1000
          val uuid = ProphecyDebugger.callScalaObjectMethod("org.apache.spark.credentials.CredentialContext", "putCredential", List(classOf[String], classOf[String], classOf[Long]), List(DatabricksReflectionUtils.API_TOKEN_KEY, c, eol)).asInstanceOf[String]
          // putCredential returns the uuid for the stored token; recording it lets this thread and
          // its children find the token again.
          setCurrentUuid(uuid)
        } catch {
          case e: Throwable => logger.warn("Error setting credentials", e)
        }
    }

  }

  private def createRunner: DatabricksReflectionUtils.Runner = {
    val modeOpt = spark.sparkContext.conf.getOption("spark.databricks.clusterUsageTags.clusterUnityCatalogMode")
    logger.info(s"Unity Catalog Mode: $modeOpt")
    modeOpt match {
      case Some("LEGACY_TABLE_ACL") =>
        logger.info("Cluster is Non-UC Shared cluster. Runner will set credential value")
        // Captured once, on the thread building the runner, then re-stored in each thread that
        // calls runWith.
        val cred = getCurrentCredentialValue
        new DatabricksReflectionUtils.Runner {
          override def runWith[T](thunk: => T): T = {
            setCurrentCredentialValue(cred)
            thunk
          }
        }

      case Some(_) | None =>
        logger.info("Cluster is a UC Cluster.")
        DatabricksReflectionUtils.ucReflectionEntities match {
          case Failure(e) =>
            // Warns only when running on Databricks, so other environments fall back to Normal
            // without noise.
            if (createSparkSessionExtension(spark).isDatabricks) {
              logger.warn("Could not acquire UC runner. Falling back to Normal Runner", e)
            }
            DatabricksReflectionUtils.Runner.Normal

          case Success(u) =>
            logger.info("Going with UC Runner")
            // Creates a single handle here and reuses it for every runWith call on this runner.
            DatabricksReflectionUtils.Runner.UC(u.createHandleMethod(), u.runWithFunction)
        }
    }
  }

  /**
   * Lazy, so reflection and credential capture happen on first access, on the thread that first
   * reads runner.
   */
  lazy val runner: DatabricksReflectionUtils.Runner = createRunner
}
