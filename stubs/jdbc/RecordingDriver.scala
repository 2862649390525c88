// Stand-in for a database server that takes SQL Server's MERGE ... USING (VALUES ...) AS source(...)
// statements, which no database served here accepts: a JDBC driver for URLs jdbc:recording:NAME that
// keeps each statement executed through it, in order, under NAME.
package stubs.jdbc

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLException, SQLFeatureNotSupportedException, Statement}
import java.util.Properties
import java.util.logging.Logger
import scala.collection.mutable

object RecordingDriver {
  private val executed = mutable.Map.empty[String, mutable.Buffer[String]]

  def statements(name: String): Seq[String] = executed.synchronized(executed.getOrElse(name, Nil).toList)

  private def record(name: String, sql: String): Unit =
    executed.synchronized(executed.getOrElseUpdate(name, mutable.Buffer.empty) += sql)

  private def proxy[T](cls: Class[T])(handle: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    cls.cast(Proxy.newProxyInstance(cls.getClassLoader, Array[Class[_]](cls), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        handle.applyOrElse((m.getName, args), (_: (String, Array[AnyRef])) => throw new SQLFeatureNotSupportedException(m.getName))
    }))

  // As in real drivers, a connection starts in auto-commit mode, and commit throws while it is on.
  private def connection(name: String): Connection = { var autoCommit = true; proxy(classOf[Connection]) {
    case ("createStatement", _) => proxy(classOf[Statement]) {
      case ("execute", Array(sql: String)) => record(name, sql); java.lang.Boolean.FALSE
      case ("close", _)                    => null
    }
    case ("setAutoCommit", Array(on: java.lang.Boolean)) => autoCommit = on; null
    case ("commit", _) if autoCommit => throw new SQLException("commit while auto-commit is on")
    case ("commit" | "close", _) => null
  } }
}

/**
 * Registers itself when made. DriverManager makes one on its first use, as it finds it in stubs/META-INF/services/java.sql.Driver
 * (built as a resource), so a pipeline can name the driver by class.
 */
class RecordingDriver extends Driver {
  DriverManager.registerDriver(this)
  private val prefix = "jdbc:recording:"
  def acceptsURL(url: String): Boolean = url.startsWith(prefix)
  def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) RecordingDriver.connection(url.stripPrefix(prefix)) else null
  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant(): Boolean = false
  def getParentLogger: Logger = throw new SQLFeatureNotSupportedException("getParentLogger")
}
