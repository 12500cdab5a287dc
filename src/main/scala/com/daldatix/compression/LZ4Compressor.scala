package com.daldatix.compression

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import net.jpountz.lz4.{LZ4Factory, LZ4FastDecompressor}

import scala.util.Try

/**
  * Compresses strings into byte arrays and back
  */
trait StringCompressor {
  def compress(message: String): Try[Array[Byte]]

  def decompress(compressed: Array[Byte]): Try[String]
}

/**
  * LZ4 based compressor of String type messages
  */
class LZ4Compressor extends StringCompressor {
  private val compressionFactory = LZ4Factory.fastestInstance
  private val compressor = compressionFactory.fastCompressor
  private val decompressor: LZ4FastDecompressor = compressionFactory.fastDecompressor

  /**
    * Compress a message given in a form of string into array of bytes
    *
    * @param message string to be compressed
    * @return compressed string bytes
    */
  override def compress(message: String): Try[Array[Byte]] = Try {
    val messageInBytes = message.getBytes(LZ4Compressor.COMPRESSION_ENCODING)
    // Worst-case size, so incompressible input still fits. Only the first compressedLength bytes
    // are copied out.
    val maxCompressedLength = compressor.maxCompressedLength(messageInBytes.length)
    val compressed = new Array[Byte](maxCompressedLength)
    val compressedLength = compressor.compress(messageInBytes, 0, messageInBytes.length, compressed, 0, maxCompressedLength)

    // Output layout is a 4-byte big-endian original length, then the LZ4 block. For example, 10
    // message bytes give 4 + compressedLength bytes. decompress reads this header back.
    val messageLengthInBytes = ByteBuffer.allocate(LZ4Compressor.INT_SIZE_IN_BYTES).putInt(messageInBytes.length).array
    val out = new ByteArrayOutputStream()
    out.write(messageLengthInBytes)
    out.write(compressed, 0, compressedLength)
    out.toByteArray
  }

  /**
    * Decompresses a byte array into a string
    *
    * @param compressed byte array to decompress from
    * @return decompressed string
    */
  override def decompress(compressed: Array[Byte]): Try[String] = Try {
    val buffer = ByteBuffer.wrap(compressed)
    // Input shorter than 4 bytes throws BufferUnderflowException, which Try turns into a Failure.
    val decompressedLength = buffer.getInt
    // The Long multiply avoids Int overflow. For example, 100 remaining bytes allow at most 25,500
    // decompressed bytes, so a corrupt header cannot force a huge allocation.
    val maxDecompressedLength = buffer.remaining.toLong * LZ4Compressor.MAX_COMPRESSION_RATIO
    require(decompressedLength >= 0 && decompressedLength <= maxDecompressedLength,
      s"Invalid decompressed length $decompressedLength for ${buffer.remaining} compressed bytes")
    val decompressed = new Array[Byte](decompressedLength)
    // The fast decompressor needs the exact original length. Compressed data starts after the
    // 4-byte header.
    decompressor.decompress(compressed, buffer.position(), decompressed, 0, decompressedLength)
    new String(decompressed, LZ4Compressor.COMPRESSION_ENCODING)
  }
}

object LZ4Compressor {
  private val INT_SIZE_IN_BYTES = 4
  // The LZ4 block format yields at most 255 output bytes per compressed byte
  private val MAX_COMPRESSION_RATIO = 255
  private val COMPRESSION_ENCODING = "UTF-8"
}
