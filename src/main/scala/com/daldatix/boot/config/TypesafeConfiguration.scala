package com.daldatix.boot.config

import java.util.concurrent.TimeUnit

import com.typesafe.config.{Config, ConfigException, ConfigValue}

import scala.collection.JavaConverters._
import scala.concurrent.duration.FiniteDuration

/**
 * [[Configuration]] backed by a Typesafe [[Config]].
 *
 * @param underlying the wrapped config, read back through `Configuration.asConfig`.
 */
class TypesafeConfiguration(val underlying: Config) extends Configuration {

  override def has(path: String): Boolean = underlying.hasPath(path)

  override def get[A](path: String)(implicit loader: ConfigLoader[A]): A = loader.load(underlying, path)

  /**
   * Throws ConfigException.BadValue when the value read is not one of `values`.
   */
  override def getAndValidate[A](path: String, values: Set[A])(implicit loader: ConfigLoader[A]): A = {
    val value = get[A](path)
    if (!values.contains(value)) {
      throw new ConfigException.BadValue(underlying.origin(), path, s"'$value' is not one of ${values.mkString(", ")}")
    }
    value
  }

  /**
   * None when the path is missing or null; a value of the wrong type still throws.
   */
  override def getOptional[A](path: String)(implicit loader: ConfigLoader[A]): Option[A] =
    if (underlying.hasPath(path)) Some(get[A](path)) else None

  override def getMillis(path: String): Long = underlying.getDuration(path, TimeUnit.MILLISECONDS)

  override def getNanos(path: String): Long = underlying.getDuration(path, TimeUnit.NANOSECONDS)

  /**
   * Full paths of every leaf value.
   */
  override def keys: Set[String] = underlying.entrySet().asScala.map(_.getKey).toSet

  /**
   * Names of the top-level entries.
   */
  override def subKeys: Set[String] = underlying.root().keySet().asScala.toSet

  override def entrySet: Set[(String, ConfigValue)] = underlying.entrySet().asScala.map(e => e.getKey -> e.getValue).toSet

  override def getString(path: String): String = underlying.getString(path)

  override def getInt(path: String): Int = underlying.getInt(path)

  override def getBoolean(path: String): Boolean = underlying.getBoolean(path)

  override def getLong(path: String): Long = underlying.getLong(path)

  override def getDuration(path: String): FiniteDuration = ConfigLoader.finiteDurationLoader.load(underlying, path)

  override def toString: String = s"TypesafeConfiguration(${underlying.origin().description()})"
}
