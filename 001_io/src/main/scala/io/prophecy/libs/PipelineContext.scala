package io.prophecy.libs

// Spark internal methods are called through reflection below.

import org.apache.spark.sql.{ProphecySparkSession, SparkSession}

object MonitoringContext extends PipelineContext {}

private object PipelineContext {

  import java.lang.reflect.InvocationTargetException
  import scala.reflect.runtime.{universe => ru}
  import scala.util.{Success, Try}

  private val InternalRowClass =
    "org.apache.spark.sql.catalyst.InternalRow"

  private def isClassAvailable(className: String): Boolean =
    Try(Class.forName(className)) match {
      case Success(_) => true
      case _          => false
    }

  private def getMirrorSymbol(instance: Any, term: String) = {
    val instanceMirror = ru
      .runtimeMirror(getClass.getClassLoader)
      .reflect(instance)
    val symbol = instanceMirror.symbol.typeSignature
      .member(ru.TermName(term))
    (instanceMirror, symbol)
  }

  private def isContextAccessible(spark: SparkSession): Boolean =
    getMirrorSymbol(spark, "sparkContext")._2.isMethod

  private def instrumentationSupported(spark: SparkSession): Boolean =
    isClassAvailable(InternalRowClass) && isContextAccessible(spark)

  private def instrument[T](
    spark:     ProphecySparkSession,
    className: Option[String],
    body:      () => T
  ): T = {
    // Get and invoke the instrument method through reflection
    val (instanceMirror, symbol) =
      getMirrorSymbol(spark, "instrument")
    val method = instanceMirror.reflectMethod(symbol.asMethod)
    try
      method(className, body).asInstanceOf[T]
    catch {
      // Reflection wraps exceptions thrown by body, so rethrowing the cause gives callers the
      // original exception.
      case e: InvocationTargetException if e.getCause != null =>
        throw e.getCause
    }
  }

}

trait PipelineContext {

  import PipelineContext._

  trait Monitoring {

    // Implicits can add "spark" as a member of  the class where its being used, so this
    // definition of spark here is to tell that we need a spark session variable in scope.
    // This is required for this instrument() below to work.
    val spark: SparkSession

    def instrument[T](body: => T): T =
      // If InternalRow cannot be loaded or the session has no sparkContext method, body runs
      // directly without instrumentation.
      if (instrumentationSupported(spark)) {
        val trace = Thread.currentThread.getStackTrace
        // The first stack frame whose method is named apply supplies the class name passed on; it
        // is None when no such frame exists.
        val className = trace.collectFirst {
          case element if element.getMethodName == "apply" => element.getClassName
        }

        // Wrapping body in a thunk keeps the by-name argument unevaluated until the reflected
        // instrument method calls it.
        PipelineContext.instrument(new ProphecySparkSession(spark), className, () => body)
      } else body

  }

}
