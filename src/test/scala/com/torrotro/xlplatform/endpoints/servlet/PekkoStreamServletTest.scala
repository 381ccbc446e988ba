/*
 * Starts Jetty through ExampleServer on a free port, with basic authentication on /echo/private,
 * and installs EchoInitializer. Its routes send back parts of each request. A single HTTP/1.1
 * client then checks that requests and responses cross the servlet intact: the context path is
 * stripped, the raw query is kept, and bodies, methods, content type and length survive. The
 * signed-in user replaces any X-User-Principal header the client sends.
 */
package com.torrotro.xlplatform.endpoints.servlet

import java.net.URI
import java.net.http.{ HttpClient, HttpRequest, HttpResponse }
import java.util.Base64

import com.torrotro.xlplatform.example.ExampleServer
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.security.{ ConstraintMapping, ConstraintSecurityHandler }
import org.eclipse.jetty.security.authentication.BasicAuthenticator
import org.eclipse.jetty.security.{ Constraint, HashLoginService, UserStore }
import org.eclipse.jetty.server.{ Server, ServerConnector }
import org.eclipse.jetty.util.security.Credential
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{ AfterAll, BeforeAll, Test, TestInstance }

class EchoInitializer extends PekkoStreamServletInitializer {
  override def routes: Route =
    path("uri")(extractUri(uri => complete(uri.toString))) ~
    pathPrefix("echo") {
      extractRequest { req =>
        entity(as[String]) { body =>
          // All X-User-Principal values are joined with commas. If a forged header survived next
          // to the real one, the body would end in "mallory,alice" instead of "alice".
          val principals = req.headers.filter(_.is("x-user-principal")).map(_.value).mkString(",")
          respondWithHeader(RawHeader("X-Method", req.method.value)) {
            complete(StatusCodes.Accepted,
              s"${req.uri.path}|${req.uri.rawQueryString.getOrElse("")}|${req.protocol.value}|${req.entity.contentType}|$body|$principals")
          }
        }
      }
    }
}

@TestInstance(Lifecycle.PER_CLASS)
class PekkoStreamServletTest {
  private var server: Server = _
  private var base: String = _
  /**
   * The client is pinned to HTTP/1.1, which is the protocol the echoed bodies expect.
   */
  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  @BeforeAll def startJetty(): Unit = {
    val users = new UserStore
    users.addUser("alice", Credential.getCredential("secret"), Array("user"))
    val login = new HashLoginService("example")
    login.setUserStore(users)
    val mapping = new ConstraintMapping
    mapping.setPathSpec("/echo/private")
    // Only /echo/private requires the "user" role, which alice holds. Every other path is open.
    mapping.setConstraint(Constraint.from("user"))
    val security = new ConstraintSecurityHandler
    security.setLoginService(login)
    security.setAuthenticator(new BasicAuthenticator)
    security.addConstraintMapping(mapping)
    // The SECURITY option gives the context a security handler, so the constraint above applies.
    val context = new ServletContextHandler(ServletContextHandler.SECURITY)
    context.setSecurityHandler(security)
    // Port 0 lets the operating system pick a free port. The next line reads the actual port back
    // from the first connector.
    server = ExampleServer.start(0, new EchoInitializer, context)
    base = s"http://127.0.0.1:${server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort}/example"
  }

  @AfterAll def stopJetty(): Unit = server.stop()

  private def send(request: HttpRequest.Builder): HttpResponse[String] =
    client.send(request.build(), HttpResponse.BodyHandlers.ofString())

  private def echo(path: String) = HttpRequest.newBuilder(URI.create(base + path))

  @Test def getReachesTheRoutesWithoutTheContextPath(): Unit = {
    val found = send(echo("/echo/items?a=1&b=x%20y"))
    assertEquals(202, found.statusCode)
    // With no request body, the entity's content type is application/octet-stream and the body and
    // principal fields are empty.
    assertEquals("/echo/items|a=1&b=x%20y|HTTP/1.1|application/octet-stream||", found.body)
    // No route matches, so the request is rejected with 404.
    assertEquals(404, send(echo("/missing")).statusCode)
  }

  @Test def bodyAndResponseAreBridged(): Unit = {
    val put = send(echo("/echo").header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("""{"a":1}""")))
    assertEquals(202, put.statusCode)
    assertEquals("PUT", put.headers.firstValue("X-Method").get)
    assertEquals("text/plain;charset=utf-8", put.headers.firstValue("Content-Type").get)
    // The body is ASCII, so its character count equals the byte count given in Content-Length.
    assertEquals(put.body.length.toString, put.headers.firstValue("Content-Length").get)
    assertEquals("""/echo||HTTP/1.1|application/json|{"a":1}|""", put.body)
    // HEAD has no response body, yet the X-Method header still arrives.
    for (method <- Seq("GET", "POST", "DELETE", "HEAD"))
      assertEquals(method, send(echo("/echo").method(method, HttpRequest.BodyPublishers.noBody())).headers.firstValue("X-Method").get)
  }

  @Test def signedInUserIsForwardedAndForgedOneDropped(): Unit = {
    val auth = "Basic " + Base64.getEncoder.encodeToString("alice:secret".getBytes("UTF-8"))
    val signedIn = send(echo("/echo/private").header("Authorization", auth).header("X-User-Principal", "mallory"))
    assertEquals("/echo/private||HTTP/1.1|application/octet-stream||alice", signedIn.body)
  }

  @Test def uriRendersWithoutSignedInUser(): Unit = {
    val response = send(echo("/uri?q=1"))
    assertEquals(200, response.statusCode)
    // Only the end is compared, because the start of the URI holds the scheme, host and the port
    // chosen at startup.
    assertTrue(response.body.endsWith("/uri?q=1"), response.body)
  }
}
