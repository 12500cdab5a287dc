package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem

/**
 * One block of an alert body, under a header.
 */
trait AlertBlock extends Serializable {
  def blockType: AlertBlockType
  def header: String
  /**
   * The block as plain text, without the header.
   */
  def text: String
}

case class TextAlertBlock(header: String, text: String) extends AlertBlock {
  override def blockType: AlertBlockType = AlertBlockType.TEXT
}

case class ItemsAlertBlock(header: String, items: Seq[AlertItem]) extends AlertBlock {
  override def blockType: AlertBlockType = AlertBlockType.ITEMS
  override def text: String = AlertItem.joinItems(items.toArray, ',')
}
