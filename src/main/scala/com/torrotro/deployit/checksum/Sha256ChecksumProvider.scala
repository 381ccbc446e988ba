/*
 * Supplies SHA-256 digests by asking JavaCryptoUtils on each getMessageDigest call.
 */
package com.torrotro.deployit.checksum

import com.torrotro.deployit.util.JavaCryptoUtils

class Sha256ChecksumProvider extends ChecksumAlgorithmProvider {
  override def getMessageDigest = JavaCryptoUtils.getSha256
}
