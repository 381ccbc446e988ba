package com.torrotro.deployit.checksum

/**
 * Maps a configured algorithm name to its provider. Callers need not validate the name first.
 */
trait ChecksumAlgorithmProviderFactory {

  /**
   * @param algorithm the name of the checksum algorithm in use.
   *                  This may also be a malformed algorithm, perhaps taken from a configuration property.
   */
  def create(algorithm: String): ChecksumAlgorithmProvider
}
