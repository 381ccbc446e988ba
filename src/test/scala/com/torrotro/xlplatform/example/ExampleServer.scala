package com.torrotro.xlplatform.example

import java.net.InetSocketAddress

import com.torrotro.deployit.checksum.DefaultChecksumAlgorithmProviderFactory
import com.torrotro.xlplatform.endpoints.servlet.PekkoStreamServletInitializer
import jakarta.servlet.ServletContainerInitializer
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.server.Server

/**
 * The caller's part: the routes that the servlet serves.
 */
class ExampleInitializer extends PekkoStreamServletInitializer {
  override def routes: Route =
    path("checksum") {
      post {
        parameter("algorithm".optional) { algorithm =>
          entity(as[Array[Byte]]) { body =>
            // Without ?algorithm the default comparison algorithm is used. With it, the name goes
            // to create, which matches names exactly. For example, "SHA-1" gives a 40-character
            // hex reply.
            val provider = algorithm.fold(DefaultChecksumAlgorithmProviderFactory.defaultComparisonAlgorithm)(DefaultChecksumAlgorithmProviderFactory.create)
            complete(provider.getMessageDigest.digest(body).map("%02x".format(_)).mkString)
          }
        }
      }
    } ~
    path("whoami") {
      get {
        optionalHeaderValueByName("X-User-Principal")(user => complete(user.getOrElse[String]("anonymous")))
      }
    }
}

/**
 * The host's part: Jetty on 127.0.0.1 with the initializer on the context "/example".
 */
object ExampleServer {
  /**
   * Callers may pass a prepared context, as the test does with one that carries security.
   * Otherwise a fresh one is made.
   */
  def start(port: Int, initializer: ServletContainerInitializer, context: ServletContextHandler = new ServletContextHandler()): Server = {
    val server = new Server(new InetSocketAddress("127.0.0.1", port))
    context.setContextPath("/example")
    context.addServletContainerInitializer(initializer)
    server.setHandler(context)
    server.start()
    server
  }

  def main(args: Array[String]): Unit =
    // The port comes from the first argument, or 8080. A non-numeric argument throws
    // NumberFormatException. join keeps the main thread waiting until the server stops.
    start(args.headOption.fold(8080)(_.toInt), new ExampleInitializer).join()
}
