package net.jalrobex.harold.pretender

import org.mortbay.jetty.{Handler, Server}
import java.io.FileWriter
import java.net.URL
import java.util.regex.Pattern
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import org.mortbay.jetty.handler.AbstractHandler
import scala.xml.Elem

object Pretender {
  // A URL followed by an optional free-text description.
  val ruleRx = Pattern.compile("^\\s*(\\S+)(.*)$")

  def main(args: Array[String]) {
    val validRequests = parseValidRequests("urls.txt")

    val etcHosts = new EtcHostsState()
    // Restores the original hosts file when the process exits.
    Runtime.getRuntime().addShutdownHook(new Thread(etcHosts))
    val uniqueHostnames = validRequests.map(rule => rule.hostname).toSet
    etcHosts.addLocalRoutes(uniqueHostnames)
    for (rule <- validRequests) {
      println("Found rule: " + rule.toString)
    }

    val server = new Server(80)
    val handler = new RequestHandler(validRequests)
    server.setHandlers(Array[Handler](handler))
    server.start()
  }

  def parseValidRequests(filename: String): List[ValidRequest] = {
    val source = scala.io.Source.fromFile(filename)
    try source.getLines.map(parseRule).toList.flatten finally source.close()
  }

  def emptyOrComment(line: String): Boolean = {
    line.matches("^\\s*#.*") || line.matches("^\\s*$")
  }

  def parseRule(rawRule: String): Option[ValidRequest] = {
    if (emptyOrComment(rawRule))
      return None
    val parse = ruleRx.matcher(rawRule)
    if (parse.matches) {
      val url = new URL(parse.group(1))
      val path = if (url.getPath.isEmpty) "/" else url.getPath
      return Some(new ValidRequest(url.getHost, path, parse.group(2).trim))
    } else {
      return None
    }
  }
}

class ValidRequest(
    val hostname: String,
    val path: String,
    val description: String) {

  def matches(hostname: String, path: String): Boolean =
    (this.hostname == hostname && this.path == path)

  override def toString(): String =
    "ValidRequest(" + hostname + ", " + path + ", " + description + ")"
}

class EtcHostsState() extends Runnable {
  val etcHostsFilename = "/etc/hosts"
  val etcHostsContent = readEtcHosts

  def readEtcHosts(): String = {
    val source = scala.io.Source.fromFile(etcHostsFilename)
    try source.mkString finally source.close()
  }

  def addLocalRoutes(hostnames: Set[String]) {
    val writer = new FileWriter(etcHostsFilename, true)
    writer.write("\n\n")
    writer.write("# These entries added by Pretender\n")
    writer.write("# They should be cleaned up when it shuts down, but are safe to remove.\n")
    for (hostname <- hostnames) {
      writer.write("127.0.0.1 " + hostname + "\n")
      println("Routing " + hostname + " to localhost")
    }
    writer.close()
  }

  def run() {
    val writer = new FileWriter(etcHostsFilename)
    writer.write(etcHostsContent)
    writer.close()
    println("Restored /etc/hosts file to original state.")
  }
}

class RequestHandler(validRequests: List[ValidRequest]) extends AbstractHandler {

  def handle(
      target: String,
      request: HttpServletRequest,
      response: HttpServletResponse, dispatch: Int) {
    val hostname = request.getHeader("Host")
    validRequests.find(rule => rule.matches(hostname, target)) match {
      case Some(rule) => success(rule, response)
      case None => failure(hostname, target, response)
    }
  }

  def success(rule: ValidRequest, response: HttpServletResponse) {
    println("Request matched " + rule.toString)
    render(response, "Success",
      "background: green",
      <div>
        <h1>Your request matched a URL entry, great!</h1>
        <p>{rule.toString}</p>
      </div>)
  }

  def failure(hostname: String, target: String,
      response: HttpServletResponse) {
    println("Request for unknown URL " + hostname + " " + target +
      ", sending failure page.")
    render(response, "Failure",
      "background: red",
      <div>
        <h1>You tried to access the page {target} on {hostname}, but that isn't on the list of URLs.</h1>
        <p>Please make sure this link is correct. Or maybe you forgot to add this URL to the "urls.txt" file.</p>
      </div>)
  }

  def render(
      response: HttpServletResponse,
      title: String,
      style: String,
      message: Elem) {
    response.setStatus(HttpServletResponse.SC_OK)
    response.setContentType("text/html")
    val page =
      <html>
        <head><title>{title}</title></head>
        <body style={style}>
          {message}
        </body>
      </html>
    val writer = response.getWriter
    writer.append(page.toString)
    writer.close()
  }
}
