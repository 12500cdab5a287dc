package com.daldatix.crypto

import com.daldatix.crypto.v1.DaldatixCipherV1
import com.daldatix.filesystem.FileUtils

object CipherUtils {

  private val KEY_STORE_PATH = "common/private.keystore"
  private val KEY_STORE_ALIAS = "insight"
  private val KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>"

  /**
    * Creates a new instance of daldatix cipher
    */
  def load(): DaldatixCipher = {
    val keyStore = FileUtils.readAllBytes(KEY_STORE_PATH)
    // Fails fast, keeping the read error as the cause.
    if (keyStore.isFailure) {
      throw new IllegalArgumentException("Failed to load key store!", keyStore.failed.get)
    }

    // Encryption goes through NoopDaldatixCipher. Decryption dispatches by version to the V1 cipher
    // built from the key store.
    RootDaldatixCipher(NoopDaldatixCipher, DaldatixCipherV1.jks(keyStore.get, KEY_STORE_ALIAS, KEY_STORE_PASSWORD))
  }
}
