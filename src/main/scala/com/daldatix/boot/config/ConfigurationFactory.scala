package com.daldatix.boot.config

import com.typesafe.config.Config

/**
 * Setters take a raw Config, while readers see only the Configuration wrapper.
 */
trait ConfigurationFactory {
  /**
    * @see [[Configuration]]
    * @return the configuration instance currently washed by this config factory
    */
  def currentConfiguration(): Configuration

  def set(c: Config):Unit

  def update(c: Config):Unit
}
