// Stand-in for a HashiCorp Vault server, which is not served here: an HTTP server on 127.0.0.1 with an
// in-memory store, answering the endpoints that the vault-java-driver calls for this library:
// sys/health, auth/token/lookup-self, sys/mounts, and reading, listing and writing secrets in KV
// mounts of version 1 and 2 (a version 2 mount keeps its secrets under data/ and lists them under
// metadata/). Every call but sys/health needs the server's token in X-Vault-Token.
package stubs.vault

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.{JsObject, JsValue, Json}

import java.net.InetSocketAddress
import java.time.Instant
import scala.collection.concurrent.TrieMap

/**
 * Serves a Vault-like JSON API on a random local port. The handler under /v1/ trims the path and
 * passes it to handle, which answers health without a token, then checks X-Vault-Token and routes
 * token lookup, mounts and KV paths. KV paths go to secrets, which lists, reads and writes one
 * in-memory map keyed by mount and secret path.
 */
class VaultServer(token: String, kvMounts: Map[String, Int]) {
  private val store  = TrieMap.empty[String, JsObject]
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/v1/", (exchange: HttpExchange) => {
    val body = new String(exchange.getRequestBody.readAllBytes(), "UTF-8")
    val (status, reply) = handle(
      exchange.getRequestMethod,
      exchange.getRequestURI.getPath.stripPrefix("/v1/").stripSuffix("/"),
      Option(exchange.getRequestURI.getQuery).exists(_.contains("list=true")),
      exchange.getRequestHeaders.getFirst("X-Vault-Token"),
      if (body.trim.isEmpty) Json.obj() else Json.parse(body)
    )
    val bytes = reply.map(Json.stringify(_).getBytes("UTF-8")).getOrElse(Array.emptyByteArray)
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

  def address: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  private val notFound = 404 -> Some(Json.obj("errors" -> Seq.empty[String]))

  private def handle(method: String, path: String, list: Boolean, tokenHeader: String, body: JsValue): (Int, Option[JsValue]) =
    path match {
      case "sys/health" =>
        200 -> Some(Json.obj("initialized" -> true, "sealed" -> false, "standby" -> false,
          "server_time_utc" -> Instant.now.getEpochSecond, "version" -> "stand-in"))
      case _ if tokenHeader != token => 403 -> Some(Json.obj("errors" -> Seq("permission denied")))
      case "auth/token/lookup-self" =>
        200 -> Some(Json.obj("data" -> Json.obj("id" -> token, "policies" -> Seq("root"), "ttl" -> 0, "renewable" -> false)))
      case "sys/mounts" =>
        val mounts = kvMounts.map { case (mount, version) =>
          s"$mount/" -> Json.obj("type" -> "kv", "options" -> Json.obj("version" -> version.toString))
        }
        200 -> Some(Json.obj("data" -> JsObject(mounts)))
      case _ =>
        val (mount, rest) = path.span(_ != '/')
        val (kind, key)   = rest.stripPrefix("/").span(_ != '/')
        kvMounts.get(mount) match {
          case Some(1)                                => secrets(1, method, list, s"$mount/${rest.stripPrefix("/")}", body)
          case Some(2) if kind == (if (list) "metadata" else "data") => secrets(2, method, list, s"$mount/${key.stripPrefix("/")}", body)
          case _                                      => notFound
        }
    }

  private def secrets(version: Int, method: String, list: Boolean, key: String, body: JsValue): (Int, Option[JsValue]) =
    (method, list) match {
      case ("GET" | "LIST", true) =>
        val prefix = key.stripSuffix("/") + "/"
        val keys = store.keys.filter(_.startsWith(prefix)).map(_.stripPrefix(prefix))
          .map(k => if (k.contains('/')) k.takeWhile(_ != '/') + "/" else k).toSeq.distinct.sorted
        if (keys.isEmpty) notFound else 200 -> Some(Json.obj("data" -> Json.obj("keys" -> keys)))
      case ("GET", false) =>
        store.get(key).fold(notFound) { data =>
          200 -> Some(Json.obj("data" -> (if (version == 2) Json.obj("data" -> data, "metadata" -> Json.obj("version" -> 1)) else data)))
        }
      case ("POST" | "PUT", false) =>
        store.put(key, if (version == 2) (body \ "data").as[JsObject] else body.as[JsObject])
        // Each version 2 write and read reports version 1 and replaces the stored secret, unlike
        // Vault's KV version 2 engine, which numbers each write one higher and keeps the older
        // versions.
        if (version == 2) 200 -> Some(Json.obj("data" -> Json.obj("version" -> 1))) else 204 -> None
      case _ => 405 -> Some(Json.obj("errors" -> Seq(s"unsupported $method")))
    }
}
