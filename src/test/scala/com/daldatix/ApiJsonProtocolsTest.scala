/*
 * Checks that the spray-json formats in ApiJsonProtocols write and read back tasks, jobs, job
 * results, interrogation report cards, metric messages, monitoring status changes and collector
 * info. The shared fixtures are one device with an SSH port parameter and one credential set that
 * holds several credential kinds and a subnet, so a single round trip covers many variants at
 * once. Most checks compare a value with the result of writing it and parsing it again. A few
 * checks also pin exact field names and encodings.
 */
package com.daldatix

import com.daldatix.ApiJsonProtocols._
import com.daldatix.collector._
import com.daldatix.collector.InterrogationReportCard._
import com.daldatix.collector.clients._
import com.daldatix.collector.taskmanager._
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device.{ConnectionType, DeviceInfo, IntDeviceParameter, ParameterGroup}
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.concurrent.duration._

class ApiJsonProtocolsTest {
  private val device = DeviceInfo("d1", "web-01", "127.0.0.1",
    Map("ssh_port" -> IntDeviceParameter("ssh_port", 2222, ParameterGroup.SSH_CONNECTION)), Map("os.name" -> "linux"))
  /**
   * Holds six credentials of different classes, so the equality after reading back only passes if
   * the set format tells each kind apart.
   */
  private val credentials = CredentialSet(Some(7L), "lab", Seq(SshUsernamePasswordCredentials("u", "p", "ssh"),
    SshKeyCredentials("u", "KEY", "", "key"), HttpBasicAuthentication("u", "p", "http"), ApiKey("k", "api"),
    SnmpV1Credentials("public", "v1"), SnmpV2cCredentials("public", "v2c")), Seq(SubnetWithId(Some(1L), Subnet("127.0.0.0/8"))))

  @Test def everyTaskKindReadsBackAsWritten(): Unit = {
    // Typed as Seq[Task] so that toJson and convertTo use the Task-level format for each element,
    // as the name field checked below shows.
    val tasks = Seq[Task](AddDeviceTask(device), RemoveDeviceTask(device), SuspendMonitoringTask(device, Some(5.minutes)),
      StopMonitoringTask(device), ResumeMonitoringTask(device), StartMonitoringTask(device), TestInterrogationTask("127.0.0.1"),
      RestartCollectorTask("c1"), PlaceCredentialSetsTask("c1", Seq(credentials)), UpdateCredentialSetTask("c1", credentials),
      RemoveCredentialSetTask("c1", 7L))
    tasks.foreach(task => assertEquals(task, task.toJson.convertTo[Task]))
    assertEquals(JsString("suspend_monitoring"), tasks(2).toJson.asJsObject.fields("name"))
    // The suspension duration is written in milliseconds: five minutes is 5 × 60 × 1000 = 300000.
    assertEquals(JsNumber(300000), tasks(2).toJson.asJsObject.fields("duration"))
  }

  @Test def jobReadKeepsItsJobIdAndPriority(): Unit = {
    // A priority of 0 reads as JobPriority.Low, and the job id from the JSON is kept and written
    // back under the same key.
    val json = """{"job_id": "j-42", "priority": 0, "tasks": [{"name": "remove_credentials", "collector_id": "c1", "credentials_id": 3}]}""".parseJson
    val job = json.convertTo[Job]
    assertEquals(("j-42", JobPriority.Low), (job.jobId, job.priority))
    assertEquals(JsString("j-42"), job.toJson.asJsObject.fields("job_id"))
    // A task name the format does not know fails the whole job read with a
    // DeserializationException.
    assertThrows(classOf[DeserializationException], () => """{"tasks": [{"name": "format_disk"}]}""".parseJson.convertTo[Job])
  }

  @Test def resultsCardsMetricsAndStatusesReadBackAsWritten(): Unit = {
    val card = InterrogationReportCard(device, Set(InterrogationReportCardSuccess("linux-interrogation", Map("vendor" -> "debian")),
      InterrogationReportCardFailure("snmp", ClientFailureMessage("timed out", ConnectionType.SnmpConnection, TimeoutFailureType)),
      InterrogationReportCardFailure("http", GenericFailureMessage("no port"))))
    // Mixes plain and interrogation outcomes, with and without a failure detail, so the result
    // format must keep each entry's kind and the list's order.
    val result = JobResult("c1", "j1", List(TaskSuccess("t1", Task.ADD_DEVICE, "ok"), TaskFailure("t2", Task.REMOVE_DEVICE, "no", Some("boom")),
      InterrogationTaskSuccess("t3", "ok", card), InterrogationTaskFailure("t4", "down", card, Some("refused"))))
    assertEquals(result, result.toJson.convertTo[JobResult])

    val metrics = MetricMessage(List(DoubleMetric(Map("im.name" -> "cpu"), 1.5, 10L), ComplexMetric(Map("im.name" -> "ifs"), JsArray(JsString("eth0")), 10L)))
    val read = metrics.toJson.convertTo[MetricMessage]
    // Metric messages are compared through tags, values and timestamps, with tags turned into
    // plain maps so only their contents count.
    assertEquals(metrics.metrics.map(m => (m.tags.toMap, m.value, m.timeStamp)), read.metrics.map(m => (m.tags.toMap, m.value, m.timeStamp)))

    val statuses = Seq[ChangeMonitoringStatus](DeviceInMonitoringSuspended(device, Set(HighResourceUtilization("Cpu average", 95, 90))), DeviceMonitoringResumed(device))
    statuses.foreach(s => assertEquals(s, s.toJson.convertTo[ChangeMonitoringStatus]))
    // Compared against an exact object, which pins the snake_case request_id key.
    assertEquals(JsObject("id" -> JsString("c1"), "ip" -> JsString("127.0.0.1"), "request_id" -> JsNumber(3)), CollectorInfo("c1", "127.0.0.1", 3).toJson)
  }
}
