/*
 * Tests three parts of the pretender: reading a rules file into ValidRequest values, answering
 * requests through RequestHandler in an embedded Jetty server, and editing /etc/hosts through
 * EtcHostsState. The server test writes raw HTTP over a socket, so the Host header can name any
 * hostname while the connection still goes to loopback. The hosts test rewrites the real system
 * file, so it needs write access, and it writes the saved contents back in a finally block.
 */
package net.jalrobex.harold.pretender

import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import org.mortbay.jetty.{Handler, Server}

class PretenderTest {

  @Test def readsRulesSkippingCommentsAndBlankLines() {
    val file = File.createTempFile("urls", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, ("# comment\n   # indented comment\n\n" +
      "http://example.com/index.html  The home page\nhttp://api.example.org/v1/status\n" +
      "http://bare.example.net\n").getBytes)
    // Comment lines (indented ones too) and blank lines are expected to be skipped, a URL with no
    // path to get "/", and a missing description to become "".
    val rules = Pretender.parseValidRequests(file.getPath)
    assertEquals(
      List(("example.com", "/index.html", "The home page"), ("api.example.org", "/v1/status", ""),
        ("bare.example.net", "/", "")),
      rules.map(rule => (rule.hostname, rule.path, rule.description)))
  }

  /**
   * HTTP/1.0 makes the server close the connection after replying, so mkString reads the whole
   * response and then stops at end of stream.
   */
  def get(port: Int, host: String, path: String): String = {
    val socket = new Socket("127.0.0.1", port)
    try {
      socket.getOutputStream.write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes)
      scala.io.Source.fromInputStream(socket.getInputStream).mkString
    } finally socket.close()
  }

  @Test def servesSuccessForListedUrlAndFailureOtherwise() {
    // Port 0 lets the OS choose a free port, which is read back from the first connector.
    val server = new Server(0)
    server.setHandlers(Array[Handler](new RequestHandler(List(
      new ValidRequest("example.com", "/index.html", "home")))))
    server.start()
    try {
      val port = server.getConnectors()(0).getLocalPort
      val hit = get(port, "example.com", "/index.html")
      assertTrue(hit, hit.startsWith("HTTP/1.1 200"))
      assertTrue(hit, hit.contains("background: green") &&
        hit.contains("ValidRequest(example.com, /index.html, home)"))
      // A wrong host with a listed path and a listed host with an unlisted path must both get the
      // red page.
      for ((host, path) <- List(("other.org", "/index.html"), ("example.com", "/missing"))) {
        val miss = get(port, host, path)
        assertTrue(miss, miss.contains("background: red") &&
          miss.contains("the page " + path + " on " + host + ","))
      }
    } finally server.stop()
  }

  @Test def routesHostsLocallyAndRestoresEtcHosts() {
    val etcHosts = new File("/etc/hosts").toPath
    val before = new String(Files.readAllBytes(etcHosts))
    try {
      val state = new EtcHostsState()
      state.addLocalRoutes(Set("example.com", "api.example.org"))
      val routed = new String(Files.readAllBytes(etcHosts))
      assertTrue(routed, routed.contains("127.0.0.1 example.com\n") &&
        routed.contains("127.0.0.1 api.example.org\n"))
      // run() must put the file back exactly as it was before addLocalRoutes.
      state.run()
      assertEquals(before, new String(Files.readAllBytes(etcHosts)))
    } finally Files.write(etcHosts, before.getBytes)
  }
}
