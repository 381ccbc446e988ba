/*
 * Runs when the servlet container starts the context. It creates an actor system and stores it,
 * the subclass's routes and the timeout as context attributes under the companion's keys. It then
 * registers PekkoStreamServlet with async support on every path.
 */
package com.torrotro.xlplatform.endpoints.servlet

import java.util

import jakarta.servlet.{ ServletContainerInitializer, ServletContext }
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.server.Route

object PekkoStreamServletInitializer {
  /**
   * Each key is prefixed with this class's full name, so it cannot clash with other attributes in
   * the same context.
   */
  val SYSTEM_KEY: String = classOf[PekkoStreamServletInitializer].getName + ".system"
  val ROUTES_KEY: String = classOf[PekkoStreamServletInitializer].getName + ".routes"
  val TIMEOUT_KEY: String = classOf[PekkoStreamServletInitializer].getName + ".timeout"
}

/**
 * Started by the servlet container; a subclass supplies the routes that PekkoStreamServlet serves.
 */
abstract class PekkoStreamServletInitializer extends ServletContainerInitializer {
  import PekkoStreamServletInitializer._

  def routes: Route

  /** The asynchronous request timeout, in milliseconds. */
  def timeout: Long = 30000L

  override def onStartup(classes: util.Set[Class[_]], ctx: ServletContext): Unit = {
    ctx.setAttribute(SYSTEM_KEY, ActorSystem())
    ctx.setAttribute(ROUTES_KEY, routes)
    // The Long is stored boxed as a java.lang.Long, because context attributes are plain objects.
    ctx.setAttribute(TIMEOUT_KEY, timeout)
    val servlet = ctx.addServlet(classOf[PekkoStreamServlet].getSimpleName, classOf[PekkoStreamServlet])
    servlet.setAsyncSupported(true)
    servlet.addMapping("/*")
  }
}
