/*
 * Checks DefaultChecksumAlgorithmProviderFactory by digesting "abc" and comparing the hex result
 * with the known SHA-256 and SHA-1 values. It also checks that unknown names fail with a message
 * naming the configuration property, and that the default comparison algorithm is SHA-256.
 */
package com.torrotro.deployit.checksum

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DefaultChecksumAlgorithmProviderFactoryTest {

  private def hexDigest(provider: ChecksumAlgorithmProvider): String =
    // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives the
    // 64-character string below.
    provider.getMessageDigest.digest("abc".getBytes("UTF-8")).map("%02x".format(_)).mkString

  private val sha256Abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"

  @Test def exactNamesGiveTheirAlgorithms(): Unit = {
    assertEquals(sha256Abc, hexDigest(DefaultChecksumAlgorithmProviderFactory.create("SHA-256")))
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hexDigest(DefaultChecksumAlgorithmProviderFactory.create("SHA-1")))
  }

  @Test def otherNamesNameTheConfigurationProperty(): Unit =
    // "sha-256" is rejected while "SHA-256" is accepted, which shows the name must match exactly,
    // including case.
    for (name <- Seq("sha-256", null)) {
      val e = assertThrows(classOf[RuntimeException], () => DefaultChecksumAlgorithmProviderFactory.create(name))
      assertTrue(e.getMessage.contains("'xl.algorithms.checksum'"))
    }

  @Test def defaultComparisonAlgorithmIsSha256(): Unit =
    assertEquals(sha256Abc, hexDigest(DefaultChecksumAlgorithmProviderFactory.defaultComparisonAlgorithm))
}
