// Stand-in for the host runtime that hands its dbutils to com.databricks.dbutils_v1.DBUtilsHolder
// (dbutils-api declares it; only the vendor's runtime fills it in): install() gives the calling
// thread and the threads it starts a dbutils whose secrets.get reads the same local secrets as the
// SDK stand-in (com.databricks.sdk.scala.dbutils.DBUtils), and whose fs.cp copies through Hadoop's
// file systems. Other members are not served.
package stubs.dbutils

import com.databricks.dbutils_v1.{DBUtilsHolder, DBUtilsV1, DbfsUtils, SecretUtils}
import com.databricks.sdk.scala.dbutils.DBUtils

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileUtil, Path}

import java.lang.reflect.{InvocationHandler, Method, Proxy}

object HostDBUtils {
  private def proxy[T](cls: Class[T])(handle: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    cls.cast(Proxy.newProxyInstance(cls.getClassLoader, Array[Class[_]](cls), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        handle.applyOrElse((m.getName, args), (_: (String, Array[AnyRef])) => throw new UnsupportedOperationException(m.getName))
    }))

  def install(): Unit = DBUtilsHolder.dbutils0.set(proxy(classOf[DBUtilsV1]) {
    case ("secrets", _) => proxy(classOf[SecretUtils]) {
      case ("get", Array(scope: String, key: String)) => DBUtils.getDBUtils().secrets.get(scope, key)
    }
    case ("fs", _) => proxy(classOf[DbfsUtils]) {
      case ("cp", Array(from: String, to: String, _)) =>
        val (src, dst, conf) = (new Path(from), new Path(to), new Configuration())
        java.lang.Boolean.valueOf(FileUtil.copy(src.getFileSystem(conf), src, dst.getFileSystem(conf), dst, false, conf))
    }
  })
}
