/*
 * Supplies the MessageDigest that callers use to compute checksums without naming the algorithm.
 */
package com.torrotro.deployit.checksum

import java.security.MessageDigest

trait ChecksumAlgorithmProvider {
  def getMessageDigest: MessageDigest
}
