/*
 * Bridges servlet requests into a Pekko HTTP route. init reads the actor system, the route and the
 * async timeout from servlet context attributes keyed by PekkoStreamServletInitializer, and builds
 * a request/response flow from the route. Each supported HTTP method switches the request to async
 * mode. It converts the servlet request into an HttpRequest, with the body read eagerly, and runs
 * it through that flow in a small stream graph. The strict response is written back before the
 * async context is completed. All mutable fields are null or zero until init has run, so init must
 * precede any request.
 */
package com.torrotro.xlplatform.endpoints.servlet

import java.io.IOException
import java.security.Principal

import com.torrotro.xlplatform.endpoints.security.CustomHttpHeaders.`X-User-Principal`
import grizzled.slf4j.Logging
import jakarta.servlet.http._
import jakarta.servlet.{ AsyncContext, ServletContext, ServletInputStream }
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream._
import org.apache.pekko.stream.scaladsl._

import scala.collection.immutable
import scala.jdk.CollectionConverters._
import scala.util.Try

class PekkoStreamServlet extends HttpServlet with Logging {

  /**
   * These two headers are skipped when copying response headers, because the Strict branch writes
   * Content-Type and Content-Length itself from the entity.
   */
  protected val unhandledHeaders: immutable.Set[String] = immutable.Set("content-type", "content-length")
  protected implicit var system: ActorSystem = _
  protected implicit var materializer: Materializer = _
  protected var routes: Route = _
  protected var flow: Flow[HttpRequest, HttpResponse, NotUsed] = _
  protected var prefix: String = _
  protected var prefixLength: Int = 0
  protected var timeout: Long = _

  override def init(): Unit = {
    logger.debug("Initializing PekkoStream Servlet")

    val ctx: ServletContext = getServletContext
    prefix = ctx.getContextPath
    prefixLength = prefix.length
    // If an attribute is missing, the casts yield null for the system and route, and 0 for the
    // timeout.
    system = ctx.getAttribute(PekkoStreamServletInitializer.SYSTEM_KEY).asInstanceOf[ActorSystem]
    materializer = SystemMaterializer(system).materializer
    routes = ctx.getAttribute(PekkoStreamServletInitializer.ROUTES_KEY).asInstanceOf[Route]
    flow = Route.toFlow(routes)
    timeout = ctx.getAttribute(PekkoStreamServletInitializer.TIMEOUT_KEY).asInstanceOf[Long]

    logger.debug(s"PekkoStream Servlet initialized: prefix = $prefix, timeout = $timeout")
  }

  /**
   * The single request is broadcast twice: once straight into the zip and once through the route
   * flow. The zip pairs the request with its response, and the sink hands the pair to
   * writeServletHttpResponse.
   */
  protected def pipeline(method: HttpMethod, ac: AsyncContext)(in: HttpServletRequest, out: HttpServletResponse): RunnableGraph[NotUsed] = {
    RunnableGraph.fromGraph(GraphDSL.create() { implicit builder =>
      import GraphDSL.Implicits._

      // toHttpRequest runs while the graph is being built, so body-reading failures are thrown
      // from pipeline itself, before run, where handle catches them.
      val source = Source.single(toHttpRequest(method)(in))
      val broadcast = builder.add(Broadcast[HttpRequest](2))
      val zip = builder.add(Zip[HttpRequest, HttpResponse]())

      source ~> broadcast.in
      broadcast ~> zip.in0
      broadcast ~> flow ~> zip.in1
      zip.out ~> Sink.foreach[(HttpRequest, HttpResponse)] {
        case (req, resp) =>
          writeServletHttpResponse(ac)(req, resp, out)
      }

      ClosedShape
    })
  }

  protected def handle(method: HttpMethod)(in: HttpServletRequest, out: HttpServletResponse): Unit = {
    logger.debug(s"$method ${in.getRequestURI}")

    val ac: AsyncContext = in.startAsync()
    // Per the servlet API, a timeout of zero or less means the async request never times out.
    ac.setTimeout(timeout)

    ac.start(new Runnable() {
      def run(): Unit =
        // run only materializes the stream and returns; the response is written and the async
        // context completed later, inside the sink.
        try pipeline(method, ac)(in, out).run()
        catch {
          // This only catches failures raised while building the request. Errors during response
          // writing are handled inside writeServletHttpResponse.
          case e: RequestProcessingException =>
            out.setStatus(e.code.intValue)
            ac.complete()
        }
    })
  }

  override def doGet(in: HttpServletRequest, out: HttpServletResponse): Unit =
    handle(HttpMethods.GET)(in, out)
  override def doPost(in: HttpServletRequest, out: HttpServletResponse): Unit =
    handle(HttpMethods.POST)(in, out)
  override def doDelete(in: HttpServletRequest, out: HttpServletResponse): Unit =
    handle(HttpMethods.DELETE)(in, out)
  override def doHead(in: HttpServletRequest, out: HttpServletResponse): Unit =
    handle(HttpMethods.HEAD)(in, out)
  override def doPut(in: HttpServletRequest, out: HttpServletResponse): Unit =
    handle(HttpMethods.PUT)(in, out)

  protected def toHttpRequest(method: HttpMethod)(in: HttpServletRequest): HttpRequest = {
    HttpRequest(
      method,
      parseUri(in),
      userPrincipalHeader(in.getUserPrincipal).toList ++ parseHeaders(in),
      toHttpEntity(in, parseContentType(in.getContentType), in.getContentLength),
      parseProtocol(in.getProtocol)
    )
  }

  protected def parseUri(in: HttpServletRequest): Uri = {
    val requestURI = in.getRequestURI
    // The context path is stripped from the request URI. For example, with prefix "/app",
    // "/app/api/items" becomes "/api/items", while "/other" is kept whole.
    val path = if (requestURI.startsWith(prefix)) requestURI.drop(prefixLength) else requestURI
    Uri.from(
      userinfo = Option(in.getRemoteUser).getOrElse(""),
      host = removeZoneIndexFromHost(in.getRemoteHost),
      port = in.getRemotePort,
      path = path,
      queryString = Option(in.getQueryString))
  }

  // Strips an IPv6 zone index such as "%eth0" from the host
  private def removeZoneIndexFromHost(host: String): String = {
    "(%.*)".r.replaceAllIn(host, "")
  }

  protected def userPrincipalHeader(userPrincipal: Principal): Option[`X-User-Principal`] = {
    Option(userPrincipal).map(p => `X-User-Principal`(p))
  }

  protected def parseHeaders(in: HttpServletRequest): List[HttpHeader] = {
    // Only the first value of each header name is read via getHeader. Headers that fail to parse
    // are silently dropped.
    val res = for (
      n <- in.getHeaderNames.asScala if !n.equalsIgnoreCase("X-User-Principal");
      header = HttpHeader.parse(n, in.getHeader(n))
    ) yield header match {
      case HttpHeader.ParsingResult.Ok(h, _) => Some(h)
      case HttpHeader.ParsingResult.Error(_) => None
    }
    res.flatten.toList
  }

  protected def parseProtocol(protocol: String): HttpProtocol = {
    protocol match {
      case "HTTP/1.0" => HttpProtocols.`HTTP/1.0`
      case "HTTP/1.1" => HttpProtocols.`HTTP/1.1`
      case "HTTP/2.0" => HttpProtocols.`HTTP/2.0`
      // Any unrecognised protocol string falls back to HTTP/1.1.
      case _ => HttpProtocols.`HTTP/1.1`
    }
  }

  protected def toHttpEntity(req: HttpServletRequest, contentType: Option[ContentType], contentLength: Int): RequestEntity = {
    @annotation.tailrec
    def drainRequestInputStream(buf: Array[Byte], inputStream: ServletInputStream, bytesRead: Int = 0): Array[Byte] = {
      // A single read may return fewer bytes than asked for, so this loops until contentLength
      // bytes are in the buffer. With length 10, reads of 6 and then 4 fill it. If the stream ends
      // early (-1), the request is rejected with 500.
      if (bytesRead < contentLength) {
        val count = inputStream.read(buf, bytesRead, contentLength - bytesRead)
        if (count < 0)
          throw RequestProcessingException(
            StatusCodes.InternalServerError,
            s"Illegal Servlet request entity, expected length $contentLength but only has length $bytesRead")
        drainRequestInputStream(buf, inputStream, bytesRead + count)
      } else buf
    }
    val body =
      // A content length of 0, or -1 when the length is unknown, yields an empty body without
      // touching the input stream.
      if (contentLength > 0)
        try
          drainRequestInputStream(new Array[Byte](contentLength), req.getInputStream)
        catch {
          case e: IOException =>
            logger.warn(s"Could not read request entity: ${e.getMessage}")
            throw RequestProcessingException(StatusCodes.InternalServerError, s"Could not read request entity: ${e.getMessage}")
        }
      else Array.empty[Byte]
    // Without a parsable content type, HttpEntity(bytes) uses the library's default of
    // application/octet-stream.
    contentType.fold[RequestEntity](HttpEntity(body))(ct => HttpEntity(ct, body))
  }

  protected def parseContentType(ctString: String): Option[ContentType] = {
    // A null or unparsable Content-Type header becomes None rather than an error.
    Option(ctString).flatMap(s => ContentType.parse(s).fold(_ => None, Some(_)))
  }

  /**
   * Status and headers are set first, then the body. Only Empty and Strict entities are written;
   * the streaming kinds turn into a 500 status. ac.complete ends the exchange once the match
   * finishes.
   */
  protected def writeServletHttpResponse(ac: AsyncContext)(req: HttpRequest, resp: HttpResponse, out: HttpServletResponse): Unit = {
    out.setStatus(resp.status.intValue())
    for (h <- resp.headers if !unhandledHeaders.contains(h.lowercaseName)) {
        out.addHeader(h.name(), h.value())
    }

    try resp.entity match {
      case HttpEntity.Empty =>
        ()
      case HttpEntity.Strict(ct, data) =>
        out.addHeader("Content-Type", ct.value)
        out.addHeader("Content-Length", data.length.toString)
        // A write IOException is logged and turned into a 500 status instead of propagating out of
        // the stream.
        Try {
          out.getOutputStream.write(data.toArray)
          out.getOutputStream.flush()
        }.recover {
          case e: IOException =>
            logger.error(s"Exception while writing HttpResponse body: ${e.getMessage}")
            out.setStatus(StatusCodes.InternalServerError.intValue)
        }
      case HttpEntity.Chunked(_, _) =>
        logger.debug("Cannot handle 'Chunked HttpEntity'")
        throw RequestProcessingException(StatusCodes.InternalServerError, "Chunked HttpEntity")
      case HttpEntity.CloseDelimited(_, _) =>
        logger.debug("Cannot handle 'CloseDelimited HttpEntity'")
        throw RequestProcessingException(StatusCodes.InternalServerError, "CloseDelimited HttpEntity")
      case HttpEntity.Default(_, _, _) =>
        logger.debug("Cannot handle 'Default HttpEntity'")
        throw RequestProcessingException(StatusCodes.InternalServerError, "Default HttpEntity")
    } catch {
      case e: RequestProcessingException =>
        out.setStatus(e.code.intValue)
    }
    ac.complete()
  }
  /**
   * Carries the HTTP status code that both catch sites copy onto the servlet response.
   */
  case class RequestProcessingException(code: StatusCode, msg: String) extends RuntimeException
}
