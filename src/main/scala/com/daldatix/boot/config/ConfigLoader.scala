/*
 * Type class that turns a Typesafe Config lookup at a path into a typed value. apply builds a
 * loader from a function that takes the config and then the path, and Configuration's getters pick
 * the implicit instance below by the type they ask for.
 */
package com.daldatix.boot.config

import com.typesafe.config.Config

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Reads a value of type A at a path of a Typesafe config. The implicit loaders of the companion
 * serve [[Configuration.get]], [[Configuration.getOptional]] and [[Configuration.getAndValidate]].
 */
trait ConfigLoader[A] {
  def load(config: Config, path: String): A
}

object ConfigLoader {

  def apply[A](f: Config => String => A): ConfigLoader[A] = new ConfigLoader[A] {
    override def load(config: Config, path: String): A = f(config)(path)
  }

  implicit val stringLoader: ConfigLoader[String] = ConfigLoader(_.getString)
  implicit val intLoader: ConfigLoader[Int] = ConfigLoader(_.getInt)
  implicit val longLoader: ConfigLoader[Long] = ConfigLoader(_.getLong)
  implicit val doubleLoader: ConfigLoader[Double] = ConfigLoader(_.getDouble)
  implicit val booleanLoader: ConfigLoader[Boolean] = ConfigLoader(_.getBoolean)
  implicit val finiteDurationLoader: ConfigLoader[FiniteDuration] =
    // The Java Duration is carried over in nanoseconds, so "5s" becomes 5000000000 ns, i.e. 5
    // seconds.
    ConfigLoader(c => p => Duration.fromNanos(c.getDuration(p).toNanos))
  implicit val stringSeqLoader: ConfigLoader[Seq[String]] = ConfigLoader(c => p => c.getStringList(p).asScala.toList)
  implicit val configLoader: ConfigLoader[Config] = ConfigLoader(_.getConfig)
  implicit val configurationLoader: ConfigLoader[Configuration] =
    // Wraps the subtree at the path, so the returned Configuration reads paths relative to it.
    ConfigLoader(c => p => new TypesafeConfiguration(c.getConfig(p)))
}
