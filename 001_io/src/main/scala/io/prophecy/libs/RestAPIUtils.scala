/*
 * Provides a Spark SQL function that sends one HTTP request per call and returns a Result record
 * holding the status, response headers and body, or an error message. The inputs are checked in
 * order: URL, then method, then body, then headers. The first failure becomes an error Result, and
 * no request is sent. A valid request goes through the Http client of the shared actor system. The
 * caller blocks for at most defaultTimeout while the response body is read into a UTF-8 string.
 * registerRestAPIUdfs copies spark.network.timeout into that timeout and registers the function
 * under the name call_rest_api.
 */
package io.prophecy.libs

import com.typesafe.config.ConfigFactory
import io.prophecy.libs.utils.EitherSeq
import io.prophecy.libs.crosssupport.FutureCrossSupport
import io.prophecy.libs.RestAPIUtils._
import io.prophecy.libs.actor._
import io.prophecy.libs.actor.HttpMethods.{CONNECT, DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT, TRACE}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.udf
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

trait RestAPIUtils {

  lazy val call_rest_api = udf((methodValue: String, url: String, headers: Seq[String], content: String) => {
    // Each step yields Either, so the first Left ends the chain. A bad URL is reported even when
    // the method is also invalid.
    val result = for {
      validUrl    <- verifyUrl(url)
      method      <- parseMethod(methodValue)
      entity      <- createEntity(method, content)
      httpHeaders <- parseHeaders(headers)
    } yield {
      val http = Http(system)

      val request = http.singleRequest(
        HttpRequest(
          method     = method,
          uri        = Uri(validUrl),
          headers    = httpHeaders.toList,
          entity     = entity
        )
      )

      // This blocks the calling task thread. tryTransform turns a failed request or body read into
      // a successful error Result, so connection errors come back as rows instead of exceptions.
      Await.result(request.flatMap{
        response => getContent(response).map {
          responseBody => RestAPIUtils.Result.result(response.status.isSuccess(), response.status.intValue(), response.headers.map(header => header.toString), responseBody)
        }
      }.tryTransform {
        case Success(value)  => Success(value)
        case Failure(error)  => Success(Result.error(error.getMessage))
      }, defaultTimeout)
    }

    // Both branches hold a Result, so every call returns the same struct shape.
    result match {
      case Right(value) => value
      case Left(error)  => error
    }
  })

  private[libs] def registerRestAPIUdfs(spark: SparkSession): Unit = {
    // A value such as "120 seconds" parses to two minutes.
    spark.conf.getOption("spark.network.timeout").map(value => Try(Duration(value))).foreach {
      // This timeout is shared by every call in this JVM. If the setting is unset or fails to parse,
      // the previous value, 1 minute unless changed, stays.
      case Success(duration) => RestAPIUtils.defaultTimeout       = duration
      case Failure(error)    =>
        RestAPIUtils.logger.error(
          s"Parsing spark.network.timeout as a duration failed with an error: $error " +
            s"Falling back to the default timeout of ${RestAPIUtils.defaultTimeout}"
        )
    }
    // Registering makes the lazy UDF callable by name from SQL expressions.
    spark.udf.register("call_rest_api", call_rest_api)
  }

}

object RestAPIUtils {
  private val logger = LoggerFactory.getLogger(classOf[RestAPIUtils])

  /**
   * Created once, the first time this object is used, and shared by all UDF calls in the JVM.
   * Daemonic, so that its threads do not keep a finished driver alive.
   */
  implicit val system          = ActorSystem("rest-api",
    ConfigFactory.parseString(s"$ActorLib.daemonic=true").withFallback(ConfigFactory.load()))
  /**
   * This is the implicit context for the flatMap, map, tryTransform and body-folding steps.
   */
  implicit val executionContext = system.dispatcher
  /**
   * registerRestAPIUdfs writes this value, and every Await in call_rest_api reads it.
   */
  private[libs] var defaultTimeout: Duration = 1 minute

  object Result {
    /**
     * A successful exchange fills status and content and leaves error empty. error() does the
     * reverse.
     */
    def result(isSuccess: Boolean, status: Int, headers: Seq[String], content: String): Result = {
      Result(isSuccess, Some(status), headers, Some(content), None)
    }

    def error(error: String): Result = {
      Result(isSuccess = false, None, Nil, None, Some(error))
    }
  }

  case class Result(
    isSuccess: Boolean,
    status:    Option[Int],
    headers:   Seq[String],
    content:   Option[String],
    error:     Option[String]
  )

  /**
   * Used only to build the message for an unrecognised method.
   */
  private def httpMethods : List[String] =
    List("CONNECT", "DELETE", "GET", "HEAD", "OPTIONS", "PATCH", "POST", "PUT", "TRACE")

  /**
   * Any exception from parsing or verification becomes an error Result. On success the original
   * string is kept and parsed again when the request is built.
   */
  private def verifyUrl(url: String): Either[Result, String] =
    Try(HttpRequest.verifyUri(Uri(url))) match {
      case Success(_)     => Right(url)
      case Failure(error) => Left(Result.error("Parsing the url failed with error: " + error.getMessage))
    }

  private def parseMethod(method: String): Either[Result, HttpMethod] = {
    // Matching ignores case, so "post" resolves to POST.
    HttpMethods.getForKeyCaseInsensitive(method) match {
      case Some(value) => Right(value)
      case None        =>
        Left(Result.error(s"Unsupported method $method, expected one of (${httpMethods.mkString(", ")} etc.)."))
    }
  }

  /**
   * Always Right. Only POST and PUT send the content, labelled as JSON. Every other method sends
   * an empty body and ignores the content.
   */
  private def createEntity(method: HttpMethod, content: String) = Right(
    method match {
      case CONNECT | DELETE | GET | HEAD | OPTIONS | PATCH | TRACE => HttpEntity.Empty
      case POST | PUT => HttpEntity(ContentTypes.`application/json`, content)
      case _: HttpMethod => HttpEntity.Empty
    }
  )

  private def parseHeaders(headers: Seq[String]): Either[Result, Seq[HttpHeader]] = {
    headers
      .map(header => {
        // Split "Name: value" at the first colon; the colon itself belongs to neither part
        val (name, value) = header.splitAt(header.indexOf(":"))

        HttpHeader.parse(name, value.stripPrefix(":").trim) match {
          case ParsingResult.Ok(header, _)      => Right(header)
          case ParsingResult.Error(parseError)  =>
            Left(Result.error(
              s"Parsing a header ${parseError.errorHeaderName} failed with an error `${parseError.summary}`. ${parseError.detail}"))
        }
      })
      .toEither match {
        case Right(value) => Right(Seq(value: _*))
        // Only the first header error is reported.
        case Left(value)  => Left(value.head)
      }
  }

  private[libs] def getContent(message: HttpMessage): Future[String] =
    // All chunks are concatenated in memory before decoding. An empty entity yields "".
    message.entity.dataBytes.runFold(ByteString(""))(_ ++ _).map(body => body.utf8String)

}
