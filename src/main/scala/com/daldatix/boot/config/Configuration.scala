package com.daldatix.boot.config

import com.typesafe.config.{Config, ConfigFactory, ConfigValue}

import scala.concurrent.duration.FiniteDuration
import scala.reflect.runtime.universe._
import scala.util.Try

/**
 * Thin wrapper around config libraries, to remove dependency on specific config library.
 *
 */
trait Configuration {

  def has(path: String): Boolean

  def get[A](path: String)(implicit loader: ConfigLoader[A]): A

  def getAndValidate[A](path: String, values: Set[A])(implicit loader: ConfigLoader[A]): A

  def getOptional[A](path: String)(implicit loader: ConfigLoader[A]): Option[A]

  /**
   * Gets a value as milliseconds.  This will handle all the duration formats specified in `ConfigFactory`.
   *
   * @throws com.typesafe.config.ConfigException.WrongType
   * @throws com.typesafe.config.ConfigException.Missing
   */
  def getMillis(path: String): Long

  /**
   * Gets a value as nanoseconds.  This will handle all the duration formats specified in `ConfigFactory`.
   * @throws com.typesafe.config.ConfigException.WrongType
   * @throws com.typesafe.config.ConfigException.Missing
   */
  def getNanos(path: String): Long

  def keys: Set[String]

  def subKeys: Set[String]

  def entrySet: Set[(String, ConfigValue)]

  def getString(path: String): String

  def getInt(path: String): Int

  def getBoolean(path: String): Boolean

  def getLong(path: String): Long

  def getDuration(path: String): FiniteDuration
}

object Configuration {

  /**
   * Loads a new configuration from the provided resource.
   *
   * @param path the path to the resource that contains the configuration.
   * @return an instance of `Configuration` with the data.
   */
  def loadAs[T <: Configuration : TypeTag](path: String): Try[Configuration] = {
    // Parse errors and unsupported types both come back as a Failure instead of being thrown.
    Try {
      val config = ConfigFactory.parseResources(path)
      // TypesafeConfiguration is the only type supported; any other T goes to the throwing branch.
      typeOf[T] match {
        case t if t =:= typeOf[TypesafeConfiguration] => new TypesafeConfiguration(config)
        case _ => throw new RuntimeException(s"Failed to find configuration type of ${typeOf[T]}.")
      }
    }
  }

  // extends the configuration from the library with the `asConfig` method
  // to cast it into its original Config object
  implicit class ConfigurationToConfig(c: Configuration) {
    /**
     * Works only for TypesafeConfiguration. Any other Configuration implementation throws
     * IllegalArgumentException, so check the type before calling this on values from outside.
     */
    def asConfig: Config = c match {
      case typesafe: TypesafeConfiguration  => typesafe.underlying
      case _ => throw new IllegalArgumentException(s"Cannot extract com.typesafe.config.Config from ${c.getClass.getSimpleName}")
    }
  }
}
