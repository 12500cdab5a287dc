/*
 * Runs one compiled awk parser on 50 concurrent futures, each with its own run number as the
 * second argument and its own value of the dynamic variable id. Every result must hold only that
 * run's tags, so any output or variable state shared between overlapping runs shows up as wrong or
 * extra tags.
 */
package daldatix.collector.commands.parsing.awk

import daldatix.collector.commands.dsl.CollectorCommandDslCompilerFactory
import daldatix.collector.commands.parsing.{CollectorParser, InterrogationParserResult}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class OverlappingRunsTest {
  @Test def eachRunOfOneParserWritesToItsOwnOutput(): Unit = {
    val command = CollectorCommandDslCompilerFactory.createFullCompiler().compile(
      """meta: {name: echo-id, type: interrogation}
        |steps:
        |  - remote: {ssh: ls}
        |    parse: {awk: '{ writeDynamicVariable("id", $1) }'}
        |  - remote: {ssh: "ls ${id}"}
        |    parse: {awk: '{ writeTag($1, dynamic("id")) }'}
        |""".stripMargin).get
    val parser = command.steps(1).parser.asInstanceOf[CollectorParser[String]]
    val input = (1 to 200).map(i => s"line$i").mkString("\n")

    // Future.sequence waits for all 50 runs, and the whole batch must finish within 60 seconds.
    val results = Await.result(Future.sequence((1 to 50).map { run =>
      Future(run -> parser.parse(input, run, Map("id" -> s"run$run")).get)
    }), 60.seconds)
    results.foreach { case (run, result: InterrogationParserResult) =>
      // Each of the 200 lines must map to this run's id: run 7 expects line1 to line200 all tagged
      // run7.
      assertEquals((1 to 200).map(i => s"line$i" -> s"run$run").toMap, result.tags)
    }
  }
}
