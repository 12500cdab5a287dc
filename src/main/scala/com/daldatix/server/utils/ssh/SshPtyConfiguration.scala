/*
 * Holds a per-SSH-version PTY setting and the moultingyaml formats that read and write it, with
 * regexes stored as their source strings.
 */
package com.daldatix.server.utils.ssh

import net.jcazevedo.moultingyaml._

import scala.util.matching.Regex

case class SshPtyConfiguration(sshVersionRegex: Regex, pty: String, columns: Int)

object SshPtyConfigurationYamlProtocol extends DefaultYamlProtocol {
	implicit object RegexYamlFormat extends YamlFormat[Regex] {
		override def read(yaml: YamlValue): Regex = yaml match {
			// A YAML value that is not a string matches no case and throws a MatchError.
			case YamlString(regex) => regex.r
		}

		override def write(obj: Regex): YamlValue = YamlString(obj.regex)
	}
	/**
	 * Builds the reader and writer from the case class's three fields.
	 */
	implicit val format = yamlFormat3(SshPtyConfiguration)
}
