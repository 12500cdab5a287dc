/*
 * Exercises the io helpers against real threads, loopback sockets, child processes and temporary
 * files. The tests cover a work queue that hands items to a consumer until it is marked done, IPv4
 * mask and network arithmetic, reversible masking of addresses in log lines, process timeouts,
 * file patching and copying, zip and jar round trips, and I/O failures reaching the caller. Each
 * test makes its own temporary directory, so the tests share no state. They rely on `sleep`, `sh`,
 * `/dev/full` and symbolic links, so they need a Unix-like system.
 */
package com.daldatix.io

import java.io.IOException
import java.net.{InetAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.concurrent.TimeoutException
import java.util.jar.{JarEntry, JarOutputStream}
import java.util.regex.Pattern

import com.daldatix.io.DefiniteWorkQueue.RemovalResponse.ResponseType
import com.daldatix.io.IoUtils.ReplacementInfo
import com.daldatix.time.TimeSpan
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IoJobsTest {
  private def ip(s: String) = InetAddress.getByName(s)

  @Test def definiteWorkQueueHandsItemsThenDone(): Unit = {
    val queue = new DefiniteWorkQueue[String](classOf[String])
    // The producer runs on its own thread, and the 50 ms pause makes the consumer wait inside
    // `remove` for the second item. `setIsDone` comes last, so the loop below stops only after
    // both items have been taken.
    new Thread(() => { queue.add("x"); Thread.sleep(50); queue.add("y"); queue.setIsDone() }).start()
    val got = new StringBuilder
    var r = queue.remove(TimeSpan.fromSeconds(5))
    // Each `remove` waits up to five seconds, and the loop ends on the first response that is not
    // an item, which is the done signal. The result "xy" shows that items come out in the order
    // they were added.
    while (r.getType == ResponseType.ITEM) { got ++= r.getItem; r = queue.remove(TimeSpan.fromSeconds(5)) }
    assertEquals("xy", got.toString)
  }

  @Test def zeroTimeoutRemoveDoesNotWait(): Unit = {
    val queue = new DefiniteWorkQueue[String](classOf[String])
    // The item arrives only after 300 ms, so a zero timeout cannot see it.
    new Thread(() => { Thread.sleep(300); queue.add("x") }).start()
    assertThrows(classOf[TimeoutException], () => queue.remove(TimeSpan.ZERO_TIME))
    assertTrue(queue.isEmpty) // thrown at once, not once "x" came
  }

  @Test def networkHelpers(): Unit = {
    val n = new NetworkUtils
    // Port 0 takes a free ephemeral port with a backlog of one, bound to loopback only. Once the
    // socket is closed on the next lines, the same port must report closed.
    val server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val port = server.getLocalPort
    assertTrue(n.isPortOpen(InetAddress.getLoopbackAddress, TimeSpan.fromSeconds(1), port))
    server.close()
    assertFalse(n.isPortOpen(InetAddress.getLoopbackAddress, TimeSpan.fromSeconds(1), port))

    assertEquals(ip("255.255.255.248"), n.calcMaskFromIpAndNetwork(ip("192.168.1.5"), ip("192.168.1.0")))
    assertEquals(ip("255.255.254.0"), n.calcMaskFromIpAndNetwork(ip("1.1.1.1"), ip("1.1.0.0")))
    assertEquals(ip("10.1.16.0"), n.calcNetworkFromIpAndMask(ip("10.1.17.9"), NetworkUtils.getSubnetMask(20)))
    assertTrue(n.isHostInNetwork(ip("10.1.17.9"), ip("10.1.16.0"), ip("255.255.240.0")))
    assertEquals(20, n.getSubnetMaskShorthandId(ip("255.255.240.0")))
    assertEquals("0.0.0.255", n.getIpAddressStringFromLong(~NetworkUtils.getIpAddressAsLong(ip("255.255.255.0"))))
    assertEquals(ip("0.0.15.255"), n.invertNetworkAddress(ip("255.255.240.0")))
  }

  @Test def logIpMaskingRoundTrip(): Unit = {
    val line = "host 10.1.2.3 to 10.1.2.3 via 192.168.0.1"
    val masked = LogUtils.replaceIps(line, LogUtils.Action.ENCRYPT)
    // Only the first 38 characters are compared: the two equal inputs must mask to equal text, and
    // the third address is checked only through the round trip on the next line.
    assertEquals("host 63.44.121.16 to 63.44.121.16 via ", masked.substring(0, 38))
    assertEquals(line, LogUtils.replaceIps(masked, LogUtils.Action.DECRYPT))
  }

  @Test def ipv4NotInsideLongerNumbers(): Unit = {
    // 300 is out of octet range, and no address may be cut from inside a longer number such as
    // 192.168.7.300. Masking therefore leaves the line unchanged.
    assertFalse(new NetworkUtils().getIpv4AddressesFromLine("300.1.1.1 192.168.7.300").hasNext)
    assertEquals("300.1.1.1 192.168.7.300", LogUtils.replaceIps("300.1.1.1 192.168.7.300", LogUtils.Action.ENCRYPT))
  }

  @Test def processFilesAndZip(): Unit = {
    // A three-second sleep outlasts a 200 budget and gives null. A process that ends in time gives
    // its exit code, here 3.
    assertNull(new TimeoutProcess(new ProcessBuilder("sleep", "3").start()).waitForProcess(200))
    assertEquals(3, new TimeoutProcess(new ProcessBuilder("sh", "-c", "exit 3").start()).waitForProcess(5000))

    val dir = Files.createTempDirectory("zip")
    val src = Files.createDirectories(dir.resolve("src/sub"))
    Files.write(src.resolve("a.txt"), "port=1\nport=2\n".getBytes(UTF_8))
    // `ReplaceOnce` changes only the first match, so "port=1" becomes "port=9" and "port=2" stays,
    // as the assertions below show. The copy is made after the patch, so b.txt carries the patched
    // text.
    IoUtils.patchFile(src.resolve("a.txt").toFile, new ReplacementInfo(Pattern.compile("port=\\d"), "port=9", ReplacementInfo.ReplacementType.ReplaceOnce))
    IoUtils.copyFile(src.resolve("a.txt").toFile, dir.resolve("src/b.txt").toFile)
    // Entries are stored relative to `src`, since they unpack to `out/sub/a.txt` and `out/b.txt`
    // with no `src` prefix.
    ZipUtils.pack(dir.resolve("src"), dir.resolve("p.zip"))
    ZipUtils.unpack(dir.resolve("p.zip"), dir.resolve("out"))
    assertEquals("port=9\nport=2\n", new String(Files.readAllBytes(dir.resolve("out/sub/a.txt")), UTF_8))
    assertEquals("port=9\nport=2\n", new String(Files.readAllBytes(dir.resolve("out/b.txt")), UTF_8))
    assertTrue(IoUtils.getFreePort() > 0)
  }

  @Test def jarFileInFolderWithoutFolderEntry(): Unit = {
    val dir = Files.createTempDirectory("jar")
    val jar = new JarOutputStream(Files.newOutputStream(dir.resolve("t.jar")))
    // The jar holds only "sub/a.txt" and no "sub/" directory entry, so extraction has to create
    // the parent folder itself.
    jar.putNextEntry(new JarEntry("sub/a.txt")); jar.write("a".getBytes(UTF_8)); jar.close()
    IoUtils.extractJar(dir.resolve("t.jar").toFile, dir.resolve("out").toFile)
    assertEquals("a", new String(Files.readAllBytes(dir.resolve("out/sub/a.txt")), UTF_8))
  }

  @Test def readWriteAndMoveFailuresReachTheCaller(): Unit = {
    val dir = Files.createTempDirectory("fail")
    // The input log does not exist, so reading it fails with an IOException rather than producing
    // an empty output.
    assertThrows(classOf[IOException], () => LogUtils.replaceIPs(dir.resolve("none.log").toString, dir.resolve("out.log").toString, LogUtils.Action.ENCRYPT))
    // /dev/full stands for a full disk: an archive's end and a file's last bytes are written on close
    assertThrows(classOf[IOException], () => ZipUtils.pack(Files.createDirectory(dir.resolve("empty")), Paths.get("/dev/full")))
    val a = Files.write(dir.resolve("a.txt"), "a".getBytes(UTF_8)).toFile
    ZipUtils.pack(dir, dir.resolve("a.zip"))
    // The extracted `a.txt` lands on a symbolic link to `/dev/full`, so unpacking fails while
    // writing that file.
    Files.createSymbolicLink(Files.createDirectory(dir.resolve("out")).resolve("a.txt"), Paths.get("/dev/full"))
    assertThrows(classOf[IOException], () => ZipUtils.unpack(dir.resolve("a.zip"), dir.resolve("out")))
    // The parent directory "no" does not exist, so the move cannot succeed.
    assertThrows(classOf[IOException], () => IoUtils.moveFile(a, dir.resolve("no/a.txt").toFile))
  }
}
