/*
 * Supplies implicit JSON formats for label, creation and patch payloads.
 */
package com.daldatix.label

import com.daldatix.json.JsonProtocol
import com.daldatix.server.models.NonUniqueLabel

trait LabelJsonProtocol extends JsonProtocol {
  /**
   * The arity must match NonUniqueLabel's three constructor fields.
   */
  implicit val labelFormat = jsonFormat3(NonUniqueLabel)
  implicit val createLabelFormat = jsonFormat2(CreateLabel)
  implicit val labelPatchFormat = jsonFormat2(LabelPatch)
}
