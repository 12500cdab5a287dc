/*
 * Builds a per-command recording context only when a recorder is given and enabled, wiring the
 * context's finished output to that recorder's record method.
 */
package daldatix.collector.recording

import daldatix.collector.commands.CollectorCommand

trait CommandRecordingSupport {
  def getRecordContext(recorder: Option[CommandRecorder], command: CollectorCommand, deviceIp: String) =
    // Yields None when the recorder is absent or reports recording disabled, so no steps are
    // collected.
    recorder.filter(_.isRecordingEnabled)
      .map { recorder =>
        new CommandRecordContext(
          recorder.record,
          command.meta.name,
          command.meta.commandType,
          deviceIp)
      }
}
