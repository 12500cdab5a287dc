package com.daldatix.crypto.v1

import com.daldatix.compression.LZ4Compressor

/**
 * Handles the compression of data in the daldatix cipher V1.
 */
private[v1] class DaldatixCipherV1Compressor extends LZ4Compressor // Explicitly left empty
