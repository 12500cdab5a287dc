package daldatix.collector.recording

import com.daldatix.crypto.RootDaldatixCipher
import com.daldatix.crypto.v1.DaldatixCipherV1
import org.slf4j.{Logger, MDC}

import scala.util.{Failure, Success}

/**
  * API for any command recorder implementation.
  */
trait CommandRecorder {
  /** Returns true if recording is enabled **/
  def isRecordingEnabled: Boolean

  /**
    * Requests recording of given input.
    *
    * @param appender the key on which the appender will be selected (the device IP)
    * @param event the content of the message to be recorded
    *
    */
  def record(appender: String, event:String)

  val logger:Logger
}

class SiftCommandRecorder(val logger:Logger) extends CommandRecorder {
  private val APPENDER_KEY = "device-ip"

  /**
   * Recording follows the logger's INFO level.
   */
  override def isRecordingEnabled = logger.isInfoEnabled

  override def record(appender: String, event: String) =
    if (isRecordingEnabled) {
      // The MDC value stays on this thread after logging; the sifting appender reads it to route
      // each event by device IP.
      MDC.put(APPENDER_KEY, appender)
      logger.info(event)
    }
}

class EncryptedSiftCommandRecorder(logger:Logger) extends SiftCommandRecorder(logger) {
  private val cipher = RootDaldatixCipher(DaldatixCipherV1.default)

  override def record(appender: String, event: String) =
    if (isRecordingEnabled) {
      // If encryption fails, the event is not recorded and only the error is logged.
      cipher.encrypt(event) match {
        case Success(encrypted) => super.record(appender, encrypted)
        case Failure(e) => logger.error("Encryption failed", e)
      }
    }
}
