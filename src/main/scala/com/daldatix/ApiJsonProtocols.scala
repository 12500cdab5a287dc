package com.daldatix

import com.daldatix.device._
import org.joda.time.Duration
import spray.json._

/**
 * JSON formats of the collector's API, with snake_case field names.
 */
object ApiJsonProtocols {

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
        case p => serializationError(s"Unknown device parameter type '${p.parameterType}'")
      }
      JsObject(
        Name -> JsString(parameter.name),
        Value -> value,
        ParameterType -> JsString(parameter.parameterType),
        ParameterGroup -> JsString(parameter.parameterGroup))
    }

    override def read(json: JsValue): DeviceParameter[_] =
      json.asJsObject.getFields(Name, Value, ParameterType, ParameterGroup) match {
        case Seq(JsString(name), value, JsString(parameterType), JsString(group)) => (parameterType, value) match {
          case (DeviceParameterType.DOUBLE_PARAMETER, JsNumber(v)) => DoubleDeviceParameter(name, v.toDouble, group)
          case (DeviceParameterType.INT_PARAMETER, JsNumber(v)) => IntDeviceParameter(name, v.toIntExact, group)
          case (DeviceParameterType.BOOLEAN_PARAMETER, JsBoolean(v)) => BooleanDeviceParameter(name, v, group)
          case (DeviceParameterType.STRING_PARAMETER, JsString(v)) => StringDeviceParameter(name, v, group)
          case (DeviceParameterType.DURATION_PARAMETER, JsNumber(v)) => DurationDeviceParameter(name, Duration.millis(v.toLongExact), group)
          case _ => deserializationError(s"Invalid value $value for device parameter '$name' of type '$parameterType'")
        }
        case _ => deserializationError(s"Device parameter expected, got $json")
      }
  }
}
