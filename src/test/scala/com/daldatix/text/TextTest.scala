package com.daldatix.text

import java.util.regex.Pattern

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TextTest {
  @Test def matcherGroupsAndLiteralReplace(): Unit = {
    val m = new DaldatixMatcher(Pattern.compile("(\\d)(x)?"), "a1b2x")
    assertTrue(m.find())
    assertEquals("1", m.group(1))
    assertNull(m.group(2))
    assertEquals("a$b$", new DaldatixMatcher(Pattern.compile("\\dx?"), "a1b2x").replaceAll("$"))
  }

  @Test def matcherGroupIsTheMatchedText(): Unit = {
    val m = new DaldatixMatcher(Pattern.compile("\\d+"), "ab12cd")
    assertTrue(m.find())
    assertEquals("12", m.group())
  }

  @Test def longestCommonWords(): Unit = {
    val lcs = new LcsWords("the quick brown fox", "the brown dog fox")
    assertEquals("[the, brown, fox]", lcs.getLcs.toString)
    assertEquals(3, lcs.getLcsLength)
  }

  @Test def cacheMatchesWholeText(): Unit = {
    val cache = new PatternMatchingCache("eth0 up")
    val up = Pattern.compile("eth\\d up")
    assertFalse(cache.matches(Pattern.compile("eth\\d")))
    assertTrue(cache.matches(Pattern.compile("x"), up))
    assertTrue(cache.matches())
  }

  @Test def cacheTellsFlagsApart(): Unit = {
    val cache = new PatternMatchingCache("ABC")
    assertTrue(cache.matches(Pattern.compile("abc", Pattern.CASE_INSENSITIVE)))
    assertFalse(cache.matches(Pattern.compile("abc")))
  }
}
