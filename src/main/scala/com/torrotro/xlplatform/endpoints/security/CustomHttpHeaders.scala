package com.torrotro.xlplatform.endpoints.security

import java.security.Principal

import org.apache.pekko.http.scaladsl.model.headers.CustomHeader

object CustomHttpHeaders {

  /**
   * Carries the name of the user that the servlet container has authenticated to the routes.
   */
  case class `X-User-Principal`(principal: Principal) extends CustomHeader {
    override def name: String = "X-User-Principal"
    override def value: String = principal.getName
    override def renderInRequests: Boolean = true
    override def renderInResponses: Boolean = false
  }
}
