/*
 * Turns an algorithm name into its checksum provider, logging each request, and keeps a lazily
 * built SHA-256 provider for comparisons.
 */
package com.torrotro.deployit.checksum

import grizzled.slf4j.Logging

object DefaultChecksumAlgorithmProviderFactory extends ChecksumAlgorithmProviderFactory with Logging {
  override def create(algorithm:String) = {
    info("Creating checksum provider for " + algorithm)
    // Names must match exactly, case included, so "sha-256" hits the exception.
    algorithm match {
      case "SHA-256" => new Sha256ChecksumProvider

      case "SHA-1" => new Sha1ChecksumProvider

      case _ => throw new RuntimeException("Checksum algorithm cannot be determined. Please check the 'xl.algorithms.checksum' configuration property.")
    }
  }

  /**
   * The default algorithm used for checksum comparison.
   */
  lazy val defaultComparisonAlgorithm: ChecksumAlgorithmProvider =
    new Sha256ChecksumProvider

}
