/*
 * Supplies SHA-1 digests by asking JavaCryptoUtils on each getMessageDigest call.
 */
package com.torrotro.deployit.checksum

import com.torrotro.deployit.util.JavaCryptoUtils

class Sha1ChecksumProvider extends ChecksumAlgorithmProvider {
  override def getMessageDigest = JavaCryptoUtils.getSha1
}
