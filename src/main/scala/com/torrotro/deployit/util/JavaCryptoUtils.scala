package com.torrotro.deployit.util

import java.security.MessageDigest

/**
 * A MessageDigest keeps state, so every call returns a new one.
 */
object JavaCryptoUtils {
  def getSha1: MessageDigest = MessageDigest.getInstance("SHA-1")

  def getSha256: MessageDigest = MessageDigest.getInstance("SHA-256")
}
