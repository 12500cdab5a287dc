/*
 * Holds the spray-json formats the collector uses to exchange devices, credentials, tasks, jobs,
 * results, metrics and monitoring-status changes with the server. Plain case classes get generated
 * formats. Types with several kinds get hand-written formats: they write a discriminator (a
 * "type", "name", "parameter_type" or "action" field, or the shape of the value) and read it back
 * to pick the concrete class. Formats nest through implicits: a Job holds Tasks, which hold
 * DeviceInfo with its parameters or CredentialSets with Credentials and subnets. Some readers
 * raise a DeserializationException for a missing field, while those that index the field map
 * directly throw NoSuchElementException instead.
 */
package com.daldatix

import com.daldatix.collector._
import com.daldatix.collector.InterrogationReportCard._
import com.daldatix.collector.clients._
import com.daldatix.collector.taskmanager._
import com.daldatix.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.dataobjects.net.Subnet
import com.daldatix.device._
import com.daldatix.json.SnakeCaseSprayJsonSupport
import com.daldatix.metrics.{ComplexMetric, DoubleMetric, Metric, MetricMessage}
import org.joda.time.Duration
import spray.json._

import scala.concurrent.duration._

/**
 * JSON formats of the collector's API, with snake_case field names.
 */
object ApiJsonProtocols {
  // The spray-json basic formats, kept inside: importing ApiJsonProtocols._ brings only the formats below.
  private object Basic extends SnakeCaseSprayJsonSupport
  import Basic._

  /**
   * A device parameter as {"name", "value", "parameter_type", "parameter_group"}; the type picks
   * how the value is read. A duration value is a number of milliseconds.
   */
  implicit object DeviceParameterFormat extends JsonFormat[DeviceParameter[_]] {
    private val Name = "name"
    private val Value = "value"
    private val ParameterType = "parameter_type"
    private val ParameterGroup = "parameter_group"

    override def write(parameter: DeviceParameter[_]): JsValue = {
      val value = parameter match {
        case p: DoubleDeviceParameter => JsNumber(p.value)
        case p: IntDeviceParameter => JsNumber(p.value)
        case p: BooleanDeviceParameter => JsBoolean(p.value)
        case p: StringDeviceParameter => JsString(p.value)
        case p: DurationDeviceParameter => JsNumber(p.value.getMillis)
        // Any parameter class other than the five matched above fails here with a
        // SerializationException naming its type.
        case p => serializationError(s"Unknown device parameter type '${p.parameterType}'")
      }
      JsObject(
        Name -> JsString(parameter.name),
        Value -> value,
        ParameterType -> JsString(parameter.parameterType),
        ParameterGroup -> JsString(parameter.parameterGroup))
    }

    override def read(json: JsValue): DeviceParameter[_] =
      // getFields returns only the fields present, so if any of the four is missing the Seq is
      // shorter and the outer fallback case reports the whole object.
      json.asJsObject.getFields(Name, Value, ParameterType, ParameterGroup) match {
        // The declared type and the JSON kind of the value must agree; for example a "value" of
        // "5" with parameter_type int is a string, not a number, so it falls to the invalid-value
        // error.
        case Seq(JsString(name), value, JsString(parameterType), JsString(group)) => (parameterType, value) match {
          case (DeviceParameterType.DOUBLE_PARAMETER, JsNumber(v)) => DoubleDeviceParameter(name, v.toDouble, group)
          // toIntExact throws ArithmeticException for a fraction or an out-of-range number, e.g.
          // 3.5, instead of truncating it.
          case (DeviceParameterType.INT_PARAMETER, JsNumber(v)) => IntDeviceParameter(name, v.toIntExact, group)
          case (DeviceParameterType.BOOLEAN_PARAMETER, JsBoolean(v)) => BooleanDeviceParameter(name, v, group)
          case (DeviceParameterType.STRING_PARAMETER, JsString(v)) => StringDeviceParameter(name, v, group)
          // The number is whole milliseconds: 1500 becomes a 1.5 second Duration, while 1500.5
          // throws from toLongExact.
          case (DeviceParameterType.DURATION_PARAMETER, JsNumber(v)) => DurationDeviceParameter(name, Duration.millis(v.toLongExact), group)
          case _ => deserializationError(s"Invalid value $value for device parameter '$name' of type '$parameterType'")
        }
        case _ => deserializationError(s"Device parameter expected, got $json")
      }
  }

  implicit val deviceInfoFormat: RootJsonFormat[DeviceInfo] = new RootJsonFormat[DeviceInfo] {
    override def write(d: DeviceInfo): JsValue = JsObject(
      "device_id" -> JsString(d.deviceId),
      "name" -> JsString(d.name),
      "ip_address" -> JsString(d.ipAddress),
      "parameters" -> d.parameters.toJson,
      "tags" -> d.tags.toJson)

    // parameters and tags may be left out.
    override def read(json: JsValue): DeviceInfo = {
      val f = json.asJsObject.fields
      // device_id and ip_address are required; a missing name becomes empty, and missing
      // parameters or tags become empty maps.
      DeviceInfo(
        f.get("device_id").map(_.convertTo[String]).getOrElse(deserializationError(s"device_id missing in $json")),
        f.get("name").map(_.convertTo[String]).getOrElse(""),
        f.get("ip_address").map(_.convertTo[String]).getOrElse(deserializationError(s"ip_address missing in $json")),
        f.get("parameters").map(_.convertTo[Map[String, DeviceParameter[_]]]).getOrElse(Map()),
        f.get("tags").map(_.convertTo[Map[String, String]]).getOrElse(Map()))
    }
  }

  /**
   * Field names come from the case class fields through the snake-case support imported from
   * Basic. Implicit vals are initialized in declaration order, so a val format built from another
   * val must be declared after it.
   */
  implicit val collectorInfoFormat: RootJsonFormat[CollectorInfo] = jsonFormat3(CollectorInfo)

  /**
   * Credentials as an object with a "type" (ssh_password, ssh_key, http_basic, api_key, snmp_v1,
   * snmp_v2c) and the fields of that kind.
   */
  implicit object CredentialsFormat extends RootJsonFormat[Credentials] {
    /**
     * Each kind's format is built once here and shared by write and read.
     */
    private val sshPassword = jsonFormat3(SshUsernamePasswordCredentials)
    private val sshKey = jsonFormat4(SshKeyCredentials)
    private val httpBasic = jsonFormat3(HttpBasicAuthentication)
    private val apiKey = jsonFormat2(ApiKey)
    private val snmpV1 = jsonFormat2(SnmpV1Credentials)
    private val snmpV2c = jsonFormat2(SnmpV2cCredentials)

    override def write(c: Credentials): JsValue = {
      val (kind, json) = c match {
        case x: SshUsernamePasswordCredentials => ("ssh_password", sshPassword.write(x))
        case x: SshKeyCredentials => ("ssh_key", sshKey.write(x))
        case x: HttpBasicAuthentication => ("http_basic", httpBasic.write(x))
        case x: ApiKey => ("api_key", apiKey.write(x))
        case x: SnmpV1Credentials => ("snmp_v1", snmpV1.write(x))
        case x: SnmpV2cCredentials => ("snmp_v2c", snmpV2c.write(x))
      }
      // Adds "type" to the kind's own fields; none of the six credential classes has a field of
      // that name, so nothing is overwritten.
      JsObject(json.asJsObject.fields + ("type" -> JsString(kind)))
    }

    /**
     * The whole object, "type" included, goes to the kind's reader, which reads its own fields and
     * ignores the rest.
     */
    override def read(json: JsValue): Credentials = json.asJsObject.fields.get("type") match {
      case Some(JsString("ssh_password")) => sshPassword.read(json)
      case Some(JsString("ssh_key")) => sshKey.read(json)
      case Some(JsString("http_basic")) => httpBasic.read(json)
      case Some(JsString("api_key")) => apiKey.read(json)
      case Some(JsString("snmp_v1")) => snmpV1.read(json)
      case Some(JsString("snmp_v2c")) => snmpV2c.read(json)
      case _ => deserializationError(s"Unknown credentials type in $json")
    }
  }

  /**
   * {"id", "subnet": "10.0.0.0/8"}
   */
  implicit object SubnetWithIdFormat extends RootJsonFormat[SubnetWithId] {
    /**
     * "id" is written only when present, so a locally made subnet round-trips with id None.
     */
    override def write(s: SubnetWithId): JsValue = JsObject(Map("subnet" -> JsString(s.subnet.cidr)) ++ s.id.map("id" -> JsNumber(_)))

    override def read(json: JsValue): SubnetWithId = {
      val f = json.asJsObject.fields
      // A missing "subnet" throws NoSuchElementException, and an unparsable CIDR throws from the
      // Subnet constructor.
      SubnetWithId(f.get("id").map(_.convertTo[Long]), Subnet(f("subnet").convertTo[String]))
    }
  }

  /**
   * Built from the Credentials and SubnetWithId formats above, which are objects and therefore
   * initialized on first use.
   */
  implicit val credentialSetFormat: RootJsonFormat[CredentialSet] = jsonFormat4(CredentialSet)

  /**
   * A task as {"name", "task_id", "timestamp"} plus its own fields: device_info, duration (in
   * milliseconds), ip_address, collector_id, credentials_data or credentials_id.
   */
  implicit object TaskFormat extends RootJsonFormat[Task] {
    override def write(task: Task): JsValue = {
      val own: Map[String, JsValue] = task match {
        // Cases are tried top-down, so the suspend case comes before the DeviceTask case so that
        // its optional duration is written; a missing duration adds no key.
        case t: SuspendMonitoringTask => Map("device_info" -> t.deviceInfo.toJson) ++ t.duration.map(d => "duration" -> JsNumber(d.toMillis))
        case t: DeviceTask => Map("device_info" -> t.deviceInfo.toJson)
        case t: TestInterrogationTask => Map("ip_address" -> JsString(t.ipAddress))
        case t: PlaceCredentialSetsTask => Map("collector_id" -> JsString(t.collectorId), "credentials_data" -> t.credentialsData.toJson)
        case t: UpdateCredentialSetTask => Map("collector_id" -> JsString(t.collectorId), "credentials_data" -> t.credentialsData.toJson)
        case t: RemoveCredentialSetTask => Map("collector_id" -> JsString(t.collectorId), "credentials_id" -> JsNumber(t.credentialsId))
        case t: CollectorTask => Map("collector_id" -> JsString(t.collectorId))
      }
      // The common fields are added last, so they win over any own field of the same name.
      JsObject(own ++ Map("name" -> JsString(task.name), "task_id" -> JsString(task.taskId), "timestamp" -> JsNumber(task.timestamp)))
    }

    // A missing task_id or timestamp gets a new one, as tasks made in the collector do.
    override def read(json: JsValue): Task = {
      val f = json.asJsObject.fields
      // Reads a required field as type A, raising a DeserializationException that names the
      // missing field.
      def field[A: JsonReader](name: String): A = f.get(name).map(_.convertTo[A]).getOrElse(deserializationError(s"$name missing in task $json"))
      // A missing id gets a random UUID string, and a missing timestamp gets the current time in
      // epoch milliseconds.
      val id = f.get("task_id").map(_.convertTo[String]).getOrElse(java.util.UUID.randomUUID().toString)
      val ts = f.get("timestamp").map(_.convertTo[Long]).getOrElse(System.currentTimeMillis())
      // These are defs, so device_info or collector_id is read and required only by the branches
      // that use it.
      def device = field[DeviceInfo]("device_info")
      def collectorId = field[String]("collector_id")
      // "name" is required and chooses the concrete task class.
      field[String]("name") match {
        case Task.ADD_DEVICE => AddDeviceTask(device, id, ts)
        case Task.REMOVE_DEVICE => RemoveDeviceTask(device, id, ts)
        // The optional duration is read as milliseconds, e.g. 30000 becomes 30 seconds.
        case Task.SUSPEND_MONITORING => SuspendMonitoringTask(device, f.get("duration").map(_.convertTo[Long].millis), id, ts)
        case Task.STOP_MONITORING => StopMonitoringTask(device, id, ts)
        case Task.RESUME_MONITORING => ResumeMonitoringTask(device, id, ts)
        case Task.START_MONITORING => StartMonitoringTask(device, id, ts)
        case Task.TEST_INTERROGATION => TestInterrogationTask(field[String]("ip_address"), id, ts)
        case Task.RESTART_COLLECTOR => RestartCollectorTask(collectorId, id, ts)
        case Task.PLACE_ALL_CREDENTIALS => PlaceCredentialSetsTask(collectorId, field[Seq[CredentialSet]]("credentials_data"), id, ts)
        case Task.UPDATE_CREDENTIALS => UpdateCredentialSetTask(collectorId, field[CredentialSet]("credentials_data"), id, ts)
        case Task.REMOVE_CREDENTIALS => RemoveCredentialSetTask(collectorId, field[Long]("credentials_id"), id, ts)
        case other => deserializationError(s"Unknown task name '$other'")
      }
    }
  }

  /**
   * {"job_id", "priority", "tasks"}. A job read keeps the job_id it was sent with, so its result is
   * posted back under that id.
   */
  implicit object JobFormat extends RootJsonFormat[Job] {
    override def write(job: Job): JsValue = JsObject(
      "job_id" -> JsString(job.jobId),
      "priority" -> JsNumber(job.priority.value),
      "tasks" -> job.tasks.toJson)

    override def read(json: JsValue): Job = {
      val f = json.asJsObject.fields
      val tasks = f.get("tasks").map(_.convertTo[Seq[Task]]).getOrElse(deserializationError(s"tasks missing in job $json"))
      // A missing priority becomes JobPriority.Normal.
      val priority = f.get("priority").map(p => JobPriority(p.convertTo[Int])).getOrElse(JobPriority.Normal)
      f.get("job_id").map(_.convertTo[String]) match {
        // An anonymous subclass overrides the lazy jobId with the received id; without job_id, the
        // plain Job produces its own.
        case Some(id) => new Job(tasks, priority) { override lazy val jobId: String = id }
        case None => Job(tasks, priority)
      }
    }
  }

  /**
   * Generated format for the single-field response holding the jobs sent to the collector.
   */
  implicit val GetJobsResponseFormat: RootJsonFormat[GetJobsResponse] = jsonFormat1(GetJobsResponse)

  implicit object ReportCardResultFormat extends RootJsonFormat[Result] {
    override def write(r: Result): JsValue = r match {
      // A success carries "tags"; a failure carries a "failure" object instead, and read tells the
      // two apart by that field.
      case InterrogationReportCardSuccess(name, tags) => JsObject("command_name" -> JsString(name), "tags" -> tags.toJson)
      case InterrogationReportCardFailure(name, failure) =>
        val details: Map[String, JsValue] = failure match {
          // Only a client failure adds its connection and failure type names; a generic failure
          // writes just the message.
          case ClientFailureMessage(_, connectionType, failureType) =>
            Map("connection_type" -> JsString(connectionType.name), "failure_type" -> JsString(failureType.name))
          case _ => Map()
        }
        JsObject("command_name" -> JsString(name), "failure" -> JsObject(details + ("message" -> JsString(failure.message))))
    }

    override def read(json: JsValue): Result = {
      val f = json.asJsObject.fields
      val name = f("command_name").convertTo[String]
      // The presence of "tags" alone decides between success and failure.
      f.get("tags") match {
        case Some(tags) => InterrogationReportCardSuccess(name, tags.convertTo[Map[String, String]])
        case None =>
          val failure = f("failure").asJsObject.fields
          val message = failure("message").convertTo[String]
          // An unknown connection type name gives None rather than an error.
          val connectionType = failure.get("connection_type").flatMap(t => ConnectionType.values.find(_.name == t.convertTo[String]))
          val failureType = failure.get("failure_type").flatMap(t =>
            Seq(CredentialsNotFoundFailureType, ClientConnectionFailureType, TimeoutFailureType, AuthenticationFailureType).find(_.name == t.convertTo[String]))
          // Both names must be present and known to rebuild a ClientFailureMessage; for example a
          // failure_type of "timeout" without a connection_type is read back as a
          // GenericFailureMessage with the same message.
          val failureMessage = (connectionType, failureType) match {
            case (Some(c), Some(t)) => ClientFailureMessage(message, c, t)
            case _ => GenericFailureMessage(message)
          }
          InterrogationReportCardFailure(name, failureMessage)
      }
    }
  }

  /**
   * The companion object of InterrogationReportCard is declared explicitly, so it is not itself a
   * function, and apply is passed instead.
   */
  implicit val ReportCardFormat: RootJsonFormat[InterrogationReportCard] = jsonFormat2(InterrogationReportCard.apply)

  /**
   * {"task_id", "task_name", "message", "success"}, with "throwable" and "result" (a report card)
   * where the result has them.
   */
  implicit object TaskResultFormat extends RootJsonFormat[TaskResult] {
    override def write(r: TaskResult): JsValue = {
      // Each result class fixes the "success" flag and whether a throwable text and a report card
      // are written.
      val (success, throwable, card) = r match {
        case _: TaskSuccess => (true, None, None)
        case x: TaskFailure => (false, x.throwable, None)
        case x: InterrogationTaskSuccess => (true, None, Some(x.result))
        case x: InterrogationTaskFailure => (false, x.throwable, Some(x.result))
      }
      JsObject(Map("task_id" -> JsString(r.taskId), "task_name" -> JsString(r.taskName), "message" -> JsString(r.message),
        "success" -> JsBoolean(success)) ++ throwable.map("throwable" -> JsString(_)) ++ card.map("result" -> _.toJson))
    }

    override def read(json: JsValue): TaskResult = {
      val f = json.asJsObject.fields
      val id = f("task_id").convertTo[String]
      val message = f("message").convertTo[String]
      val throwable = f.get("throwable").map(_.convertTo[String])
      (f("success").convertTo[Boolean], f.get("result").map(_.convertTo[InterrogationReportCard])) match {
        case (true, None) => TaskSuccess(id, f("task_name").convertTo[String], message)
        case (false, None) => TaskFailure(id, f("task_name").convertTo[String], message, throwable)
        case (true, Some(card)) => InterrogationTaskSuccess(id, message, card)
        case (false, Some(card)) => InterrogationTaskFailure(id, message, card, throwable)
      }
    }
  }

  implicit val JobResultJsonFormat: RootJsonFormat[JobResult] = jsonFormat3(JobResult)

  /**
   * {"tags", "value", "timestamp"}: a number value is a double metric, any other JSON a complex one.
   */
  implicit object MetricFormat extends RootJsonFormat[Metric] {
    override def write(m: Metric): JsValue = {
      val value = m match {
        case d: DoubleMetric => JsNumber(d.value)
        // A complex metric writes its JSON value unchanged.
        case c: ComplexMetric => c.value
      }
      JsObject("tags" -> m.tags.toMap.toJson, "value" -> value, "timestamp" -> JsNumber(m.timeStamp))
    }

    override def read(json: JsValue): Metric = json.asJsObject.getFields("tags", "value", "timestamp") match {
      // A number value is tried first, so a value of 42 gives a DoubleMetric while {"a":1} gives a
      // ComplexMetric; a complex metric whose value is a number is therefore read back as a
      // DoubleMetric.
      case Seq(tags, JsNumber(value), JsNumber(ts)) => DoubleMetric(tags.convertTo[Map[String, String]], value.toDouble, ts.toLong)
      case Seq(tags, value, JsNumber(ts)) => ComplexMetric(tags.convertTo[Map[String, String]], value, ts.toLong)
      case _ => deserializationError(s"Metric expected, got $json")
    }
  }

  implicit val MetricMessageFormat: RootJsonFormat[MetricMessage] = jsonFormat2(MetricMessage)

  implicit val highResourceUtilizationFormat: RootJsonFormat[HighResourceUtilization] = jsonFormat3(HighResourceUtilization)

  /**
   * {"device", "action"}, and for a suspension the "reasons".
   */
  implicit object ChangeMonitoringStatusFormat extends RootJsonFormat[ChangeMonitoringStatus] {
    override def write(c: ChangeMonitoringStatus): JsValue = {
      val reasons: Map[String, JsValue] = c match {
        // Only a suspension carries reasons; a resumption writes just device and action.
        case DeviceInMonitoringSuspended(_, r) => Map("reasons" -> r.toJson)
        case _ => Map()
      }
      JsObject(reasons ++ Map("device" -> c.device.toJson, "action" -> JsString(c.action)))
    }

    override def read(json: JsValue): ChangeMonitoringStatus = {
      val f = json.asJsObject.fields
      val device = f("device").convertTo[DeviceInfo]
      f("action") match {
        case JsString(ChangeMonitoringStatus.SuspendAction) =>
          // Missing reasons are read as an empty set.
          DeviceInMonitoringSuspended(device, f.get("reasons").map(_.convertTo[Set[HighResourceUtilization]]).getOrElse(Set()))
        case JsString(ChangeMonitoringStatus.ResumeAction) => DeviceMonitoringResumed(device)
        // An action other than the two companion constants, or one that is not a string, is
        // rejected.
        case other => deserializationError(s"Unknown monitoring status action $other")
      }
    }
  }
}
