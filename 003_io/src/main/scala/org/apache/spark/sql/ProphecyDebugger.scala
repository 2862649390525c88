/*
 * Gives callers a debugging toolkit, marked Py4JWhitelist, over a SparkSession: run SQL, read
 * Spark configuration and local properties, dump threads, resolve Maven dependencies, and reach
 * Scala singleton objects by class name to invoke their methods by reflection. A singleton is
 * found by appending "$" to the name and reading its static MODULE$ field. A method is found by
 * name and argument classes, with a looser fallback search. Both lookups are memoized in shared
 * TrieMaps, so only the first call for a key pays the reflection cost. The async helper runs a
 * block on the ProphecyEventActor dispatcher and blocks the caller until it finishes.
 */
package org.apache.spark.sql

import org.apache.spark.sql.ProphecySparkSession.Extension.createSparkSessionExtension
import io.prophecy.libs.sparkcrosssupport.DependencyUtils
import org.apache.spark.annotation.Py4JWhitelist
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.prophecy.ProphecyEventActor

import java.lang.management.ManagementFactory
import java.util.Properties
import scala.collection.concurrent.TrieMap
import scala.collection.JavaConverters.{asScalaBufferConverter, asScalaSetConverter, mapAsJavaMapConverter, propertiesAsScalaMapConverter}
import scala.concurrent._
import scala.concurrent.duration.Duration

object ProphecyDebugger {

  /**
   * Lets java.util.Properties be turned into an immutable Scala map, as localProperties does.
   */
  implicit class PropertiesToMap(p: Properties) {
    @inline def toMap: Map[String, String] = p.asScala.toMap
  }

  /**
   * Key for cachedMethods; case-class equality means lookups with the same class, name, argument
   * classes and return type share one entry.
   */
  case class ReflectionMethod(claz: Class[_], methodName: String, args: Seq[Class[_]], returnType: Class[_])

  /**
   * Keyed by the name as passed, so "Foo" and "Foo$" get separate entries for the same object.
   */
  val cachedObjects: TrieMap[String, AnyRef] = TrieMap.empty
  val cachedMethods: TrieMap[ReflectionMethod, java.lang.reflect.Method] = TrieMap.empty

  @Py4JWhitelist
  def sparkSqlShow(spark: SparkSession, query: String): Unit = async {
    spark.conf.set("spark.sql.legacy.allowUntypedScalaUDF", "true")
    // Clears any SQL execution id inherited by this thread before the query starts its own
    // execution.
    spark.sparkContext.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, null)
    spark.sql(query).show(false)
  }

  @Py4JWhitelist
  def sparkSql(spark: SparkSession, query: String): DataFrame = {
    spark.conf.set("spark.sql.legacy.allowUntypedScalaUDF", "true")
    spark.sparkContext.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, null)
    // The DataFrame is returned unevaluated, so any action on it runs later on the caller's
    // thread.
    spark.sql(query)
  }

  @Py4JWhitelist
  def exception(spark: SparkSession): Unit =
    throw new Exception("careful what you wish for")

  @Py4JWhitelist
  def classDetails(spark: SparkSession, name: String): String =
    Class.forName(name).getProtectionDomain.getCodeSource.toString

  @Py4JWhitelist
  def getScalaObject(spark: SparkSession, className: String): Any =
    getScalaObject(className)

  @Py4JWhitelist
  def getScalaObject(className: String): Any =
    // If reflection throws, nothing is stored, so a failed lookup is retried on the next call.
    cachedObjects.getOrElseUpdate(className, getScalaObjectWithReflection(className))

  private def getScalaObjectWithReflection(className: String): AnyRef = {
    // For example "a.b.Utils" becomes "a.b.Utils$"; MODULE$ is static, so the argument to get is
    // ignored.
    val objName = if (className.endsWith("$")) className else className + "$"
    val claz    = Class.forName(objName)
    val f       = claz.getField("MODULE$")
    f.get(claz)
  }

  @Py4JWhitelist
  def getReflectionMethod(claz: Class[_], methodName: String, args: Seq[Class[_]]): java.lang.reflect.Method = {
    // With Object as the return type, the fallback accepts any reference return type and also
    // primitive ones.
    getReflectionMethod(ReflectionMethod(claz, methodName, args, classOf[Object]))
  }

  @Py4JWhitelist
  def getReflectionMethod(claz: Class[_], methodName: String, args: Seq[Class[_]], returnType: Class[_]): java.lang.reflect.Method = {
    getReflectionMethod(ReflectionMethod(claz, methodName, args, returnType))
  }

  @Py4JWhitelist
  def getReflectionMethod(m: ReflectionMethod): java.lang.reflect.Method = {
    cachedMethods.getOrElseUpdate(m, getReflectionMethodWithReflection(m))
  }

  implicit class ClassWrapper(claz: Class[_]) {
    def extendsClass(other: Class[_]): Boolean = other.isAssignableFrom(claz)
  }

  private def getReflectionMethodWithReflection(m: ReflectionMethod): java.lang.reflect.Method = {

    try {
      // getDeclaredMethod matches exact parameter classes and sees only methods declared on this
      // class, not inherited ones.
      val method = m.claz.getDeclaredMethod(m.methodName, m.args: _*)
      method.setAccessible(true)
      method
    } catch {
      case exc: NoSuchMethodException => {
        // Try a bit harder to find a single method with the given name and matching argument and return types
        val list = m.claz.getDeclaredMethods.filter(_.getName == m.methodName).toList
        list match {
          case Nil         => throw exc
          // A single method with this name is returned without checking its arguments; any
          // mismatch surfaces only when invoke is called.
          case head :: Nil => head.setAccessible(true); head
          case _ =>
            val filtered = list
              .filter(_.getParameterTypes.length == m.args.size)
              .filter(_.getParameterTypes.zip(m.args).forall { case (expectedClass, actualClass) =>
                // A null argument has no class, so it matches any parameter except a primitive
                // one. An Integer argument never matches an int parameter here.
                if (actualClass == null) !expectedClass.isPrimitive else actualClass extendsClass expectedClass
              })
              .filter(x => (x.getReturnType extendsClass m.returnType) || (x.getReturnType.isPrimitive && m.returnType == classOf[Object]))

            filtered match {
              case h :: Nil => h.setAccessible(true); h
              // No candidates or several candidates count as not found, and the original exception
              // is rethrown.
              case _        => throw exc
            }
        }

      }
    }
  }

  @Py4JWhitelist
  def callScalaObjectMethod(spark: SparkSession, className: String, methodName: String, args: Seq[Any]): Any = {
    callScalaObjectMethod(className, methodName, args)
  }

  def callScalaObjectMethod(className: String, methodName: String, args: Seq[Any]): Any = {
    callScalaObjectMethodInternal(className, methodName, args)
  }

  // Argument classes are taken from the runtime classes of the given arguments
  def callScalaObjectMethodInternal[T](className: String, methodName: String, args: Seq[Any]): T = {
    // For example, args Seq(1, "a") gives the classes java.lang.Integer and String.
    callScalaObjectMethod(className, methodName, args.map(a => if (a == null) null: Class[_] else a.getClass), args).asInstanceOf[T]
  }

  def callScalaObjectMethod(className: String, methodName: String, classes: Seq[Class[_]], args: Seq[Any]): Any = {
    val obj = getScalaObject(className)
    val m   = getReflectionMethod(obj.getClass, methodName, classes)
    // The cast to AnyRef boxes primitive values for invoke's varargs.
    m.invoke(obj, args.map(_.asInstanceOf[AnyRef]): _*)
  }

  @Py4JWhitelist
  def callScalaObjectMethod(spark: SparkSession, className: String, methodName: String, args: java.util.List[AnyRef]): Any = {
    val obj   = getScalaObject(spark, className)
    val sArgs = args.asScala
    val m     = getReflectionMethod(obj.getClass, methodName, sArgs.map(a => if (a == null) null: Class[_] else a.getClass))
    m.invoke(obj, sArgs: _*)
  }

  @Py4JWhitelist
  def async[T](f: => T): T = {
    // Duration.Inf waits indefinitely; an exception thrown by f is rethrown here to the caller.
    Await.result(Future(f)(ProphecyEventActor.system.dispatcher), Duration.Inf)
  }

  @Py4JWhitelist
  def callScalaObjectMethodAsync(spark: SparkSession, className: String, methodName: String, args: java.util.List[AnyRef]): Any =
    async(callScalaObjectMethod(spark, className, methodName, args))

  @Py4JWhitelist
  def sparkConf(spark: SparkSession): java.util.Map[String, String] = {
    spark.sparkContext.conf.getAll.toMap.asJava
  }

  @Py4JWhitelist
  def runtimeConf(spark: SparkSession): java.util.Map[String, String] = spark.conf.getAll.asJava

  @Py4JWhitelist
  def localProperties(spark: SparkSession): java.util.Map[String, String] =
    spark.sparkContext.getLocalProperties.toMap.asJava

  @Py4JWhitelist
  def localProperty(spark: SparkSession, key: String): String =
    // Returns null when the key is absent.
    spark.sparkContext.getLocalProperties.getProperty(key)

  @Py4JWhitelist
  def localPropertyAsync(spark: SparkSession, key: String): String =
    // Runs on a dispatcher thread, so it reads that thread's local properties, which may differ
    // from the caller's.
    async(localProperty(spark, key))

  @Py4JWhitelist
  def taskContextProperty(spark: SparkSession, key: String): String = {
    // Reads the same SparkContext local properties as localProperty, not a TaskContext.
    spark.sparkContext.getLocalProperties.getProperty(key)
  }

  @Py4JWhitelist
  def printThreadDump(): Unit = println(getThreadDumpString())

  @Py4JWhitelist
  def getThreadDumpString(): String =
    // The two true flags include locked monitors and synchronizers; ThreadInfo.toString shortens
    // long stack traces.
    ManagementFactory.getThreadMXBean
      .dumpAllThreads(true, true)
      .map(_.toString)
      .mkString("\n")

  @Py4JWhitelist
  def listEnv: List[String] = System.getenv().keySet().asScala.toList

  def checkProphecyLibsCompatibility(spark: SparkSession): Unit = {
    // A new extension is created for each check.
    createSparkSessionExtension(spark).checkProphecyLibsCompatibility()
  }

  def checkProphecyLibsCompatibilityForLivy(spark: SparkSession): Unit = {
    createSparkSessionExtension(spark).checkProphecyLibsCompatibilityForLivy()
  }

  def resolveMavenDependencies(packages: List[String],
                               excludes: List[String],
                               repositories: String = null,
                               ivyRepoPath: String = null,
                               ivySettingsPath: Option[String] = None): Seq[String] = {
    // The null and None defaults are passed through to DependencyUtils.resolve unchanged.
    DependencyUtils.resolve(packages, excludes, repositories, ivyRepoPath, ivySettingsPath)
  }

}
