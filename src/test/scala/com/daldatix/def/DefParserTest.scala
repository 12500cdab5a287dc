/*
 * Tests DefParser, which reads preprocessor-style definition files, through an in-memory
 * DefProvider built from pairs of file name and text.
 */
package com.daldatix.`def`

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DefParserTest {
  /**
   * With null as the name filter, all defined macros are listed, as the first test shows.
   */
  private def parser(files: (String, String)*): DefParser = parser(null, files: _*)
  private def parser(only: java.util.Set[String], files: (String, String)*) = new DefParser(new DefProvider {
    private val map = files.toMap
    override def getInputStream(file: String) = new ByteArrayInputStream(map(file).getBytes(UTF_8))
    override def getCharset(file: String) = UTF_8
  }, only)

  @Test def parsesIncludesConditionsAndMacrosWithParameters(): Unit = {
    val p = parser(
      "main.h" ->
        """#include "inc.h"
          |#define A 5 // five
          |#define MAX(a, b) ((a) > (b) ? (a) : (b))
          |#define SQ(x) x*x
          |#define G(y) SQ(y) + SQ(A)
          |#define PCT 50%
          |/* a block
          |   comment */
          |#if A > 3 && defined(B) || 0
          |#define C 1
          |#else
          |#define C 2
          |#endif
          |#if !(A == 5) || !defined B || (B != 10)
          |#define D 1
          |#endif
          |#ifndef D
          |#define E -3
          |#undef PCT
          |#endif
          |""".stripMargin,
      "inc.h" -> "#define B 10\n")
    p.parse("main.h")
    val m = p.getMacrosMap
    // A > 3 holds and B comes from the included file, so the #if branch gives C the value 1.
    assertEquals(1, m.get("C"))
    assertEquals("((1) > (2) ? (1) : (2))", m.get("MAX", "1", "2"))
    // G(3) expands SQ(3) and SQ(A) without adding parentheses, giving 3*3 + 5*5.
    assertEquals("3*3 + 5*5", m.get("G", "3"))
    // D stays undefined because A is 5 and B is 10, so the #ifndef D block defines E as -3 and
    // removes PCT.
    assertEquals(-3, m.get("E"))
    // Names come back sorted; D and PCT are absent.
    assertEquals("[A, B, C, E, G, MAX, SQ]", m.getMacroNames.toString)
  }

  @Test def rejectsMalformedDirectives(): Unit = {
    // Each text is bad in its own way: a stray #endif, an unclosed #if, an incomplete expression,
    // and a macro given more arguments than it takes.
    for (text <- Seq("#endif\n", "#if 1\n#define A 1\n", "#if A >\n#endif\n", "#define M(a) a\n#define N M(1, 2)\n"))
      assertThrows(classOf[DefException], () => parser("f" -> text).parse("f"))
  }

  @Test def macroCallExpandingToANumberIsThatNumber(): Unit = {
    val p = parser("f" -> "#define ID(x) x\n#if ID(4) > 3\n#define R 1\n#endif\n")
    p.parse("f")
    assertEquals(1, p.getMacrosMap.get("R"))
  }

  @Test def conditionsReadMacrosHiddenByTheFilter(): Unit = {
    // R is the only name the filter keeps, yet the #if still reads V.
    val p = parser(java.util.Collections.singleton("R"), "f" -> "#define V 3\n#if V >= 3\n#define R 1\n#endif\n")
    p.parse("f")
    assertEquals(1, p.getMacrosMap.get("R"))
  }

  @Test def errorsAtALineEndNameThatLine(): Unit = {
    val e = assertThrows(classOf[DefException], () => parser("f" -> "#define A 1\n#if A >\n#endif\n").parse("f"))
    assertEquals("Wrong expression in file f, line 2", e.getMessage)
  }

  @Test def indentedDirectivesCount(): Unit = {
    // Directives indented with spaces or tabs still count: B is defined under #ifdef A, while C
    // inside #ifndef A is skipped.
    val p = parser("f" -> "#define A 1\n#ifdef A\n  #define B 2\n\t#ifndef A\n\t#define C 3\n\t#endif\n  #endif\n")
    p.parse("f")
    assertEquals("[A, B]", p.getMacrosMap.getMacroNames.toString)
  }
}
