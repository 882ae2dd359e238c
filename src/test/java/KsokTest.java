/*
 * Starts the timing service once for the whole class on a free loopback port, then runs the
 * compiled Ksok class as a new process for every call and judges it by its console text and by the
 * files it leaves in the per-test temporary folder. The service lives for the whole class and
 * keeps uploads, so each test uses runner numbers no other test uses. Relative paths (stubs/...,
 * target/classes) mean the tests must run from the project root with Ksok already compiled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs Ksok as its users do, a child java in a folder of its own, against stubs/TimingService.
class KsokTest {
  /**
   * Race date passed to every Ksok call; the welcome test expects it echoed back in the output.
   */
  static final String DATE = "20261217";
  static Process service;
  static int port;
  @TempDir Path dir;

  @BeforeAll
  static void startService() throws Exception {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so the service can
    // bind that number.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Runs the service with the single-file source launcher; inheritIO puts its output into the
    // test log.
    service = new ProcessBuilder(java(), "stubs/TimingService.java", "" + port).inheritIO().start();
    // Polls up to 300 times, 100 ms apart (about 30 seconds), and returns on the first connection
    // the service accepts.
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return;
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("the stand-in did not start");
  }

  @AfterAll
  static void stopService() {
    service.destroy();
  }

  static String java() {
    return Path.of(System.getProperty("java.home"), "bin", "java").toString();
  }

  static String ksok(Path cwd, int proxyPort, String... args) throws Exception {
    // The http.proxy properties send Ksok's plain HTTP requests to the given port, so the test
    // decides which server answers. The classpath is made absolute because the child runs in
    // another folder.
    List<String> cmd = new ArrayList<>(List.of(java(), "-Dhttp.proxyHost=localhost",
        "-Dhttp.proxyPort=" + proxyPort, "-cp", Path.of("target/classes").toAbsolutePath().toString(), "Ksok"));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout puts messages from either stream into the returned text.
    Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child cannot block on a full pipe. The
    // exit code is ignored.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    p.waitFor();
    return out;
  }

  String ksok(String... args) throws Exception {
    return ksok(dir, port, args);
  }

  String upload(String... lines) throws Exception {
    // Each line is "machine,runner,h:mm:ss"; the service keeps the second field as the runner id
    // and the third as the time.
    Files.write(dir.resolve("keisoku.txt"), List.of(lines));
    return ksok("keisokuUpload", "demo", "keisoku.txt");
  }

  boolean has(String file) {
    return Files.exists(dir.resolve(file));
  }

  @Test
  void welcomeMessageNamesUserAndDate() throws Exception {
    String out = ksok("getWelcomeMessage", "demo", DATE);
    assertTrue(out.contains("demo") && out.contains(DATE), out);
    // An error file in the folder is how Ksok reports a failed call, which the next test checks
    // for.
    assertFalse(has("error"));
  }

  @Test
  void unknownUserLeavesError() throws Exception {
    ksok("getWelcomeMessage", "nobody", DATE);
    assertTrue(has("error"));
  }

  @Test
  void paperSizes() throws Exception {
    ksok("getKansouPapersize", "demo", DATE);
    ksok("getShoujyouPapersize", "demo", DATE);
    assertTrue(has("kansou_papersize_A4"));
    assertTrue(has("shoujyou_papersize_B5"));
  }

  @Test
  void imageFilesAreExtracted() throws Exception {
    ksok("getImageFiles", "demo", DATE);
    assertTrue(has("kansou.png") && has("shoujyou.png"));
  }

  @Test
  void uploadThenDetailOfBothCertificates() throws Exception {
    String out = upload("1号機,301,0:45:10", "2号機,302,0:50:00");
    assertTrue(out.contains("Sending keisoku data") && out.contains("Received 2 records"), out);
    // With no extra argument the output still shows the uploaded time, and only the pdfserverside
    // marker file appears.
    assertTrue(ksok("command", "demo", DATE, "301").contains("301 0:45:10"));
    assertTrue(ksok("command2", "demo", DATE, "302").contains("302 0:50:00"));
    assertTrue(has("pdfserverside"));
    assertFalse(has("multipage") || has("reprint") || has("noprint"));
  }

  @Test
  void commandWithArgumentSendsItAsArg1() throws Exception {
    upload("1号機,330,1:02:03");
    assertTrue(ksok("command", "demo", DATE, "330", "detail").contains("330 1:02:03"));
    assertTrue(has("noprint"));
  }

  @Test
  void severalRunnersAreMultipage() throws Exception {
    // Runners 320 and 321 were never uploaded. Two ids make the service's answer multipage.
    String out = ksok("command", "demo", DATE, "320,321");
    assertTrue(out.contains("320 no record") && out.contains("321 no record"), out);
    assertTrue(has("multipage"));
  }

  @Test
  void certificatePdfs() throws Exception {
    upload("1号機,310,0:59:59");
    ksok("kansou", "demo", DATE, "310");
    // With singlepage, both runners go on one page (/Count 1), and the file name joins the ids
    // with an underscore.
    ksok("shoujyou", "demo", DATE, "310,311", "singlepage");
    String kansou = Files.readString(dir.resolve("kansou310.pdf"));
    String shoujyou = Files.readString(dir.resolve("shoujyou310_311.pdf"));
    assertTrue(kansou.startsWith("%PDF") && kansou.contains("Time 0:59:59"), kansou);
    assertTrue(shoujyou.contains("/Count 1") && shoujyou.contains("Runner 311"), shoujyou);
  }

  @Test
  void servedPdfIsReprint() throws Exception {
    // Serving the PDF marks runner 312 as printed. The later detail call must then leave a reprint
    // file while its output stays exactly "312 no record".
    ksok("kansou", "demo", DATE, "312");
    String out = ksok("command", "demo", DATE, "312");
    assertEquals("312 no record", out.strip());
    assertTrue(has("reprint"));
  }

  @Test
  void certificatePostScript() throws Exception {
    // Two runners give two PostScript pages; with singlepage they give one.
    ksok("kansoups", "demo", DATE, "314,315");
    ksok("shoujyoups", "demo", DATE, "314,315", "singlepage");
    String kansou = Files.readString(dir.resolve("kansou.ps"));
    String shoujyou = Files.readString(dir.resolve("shoujyou.ps"));
    assertTrue(kansou.contains("%%Pages: 2") && kansou.contains("(Runner 315)"), kansou);
    assertTrue(shoujyou.contains("%%Pages: 1") && shoujyou.contains("(Award Certificate)"), shoujyou);
  }

  @Test
  void uploadOfMissingFileSendsNothing() throws Exception {
    assertFalse(ksok("keisokuUpload", "demo", "missing.txt").contains("Sending keisoku data"));
  }

  @Test
  void jarEntryOutsideFolderIsSkipped() throws Exception {
    // The entries have no data. "../outside.txt" would land in dir, one level above the work
    // folder, if it were not skipped.
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      out.putNextEntry(new JarEntry("../outside.txt"));
      out.putNextEntry(new JarEntry("inside.txt"));
    }
    // This one-off server takes the service's place for the call by being the proxy port. It
    // answers any request with the jar.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      ex.sendResponseHeaders(200, jar.size());
      ex.getResponseBody().write(jar.toByteArray());
      ex.close();
    });
    server.start();
    // The work subfolder sits inside dir, so the has() check on dir at the end sees a file written
    // one level up.
    Path work = Files.createDirectory(dir.resolve("work"));
    try {
      assertTrue(ksok(work, server.getAddress().getPort(), "getImageFiles", "demo", DATE)
          .contains("Skipping entry outside target dir: ../outside.txt"));
    } finally {
      server.stop(0);
    }
    assertTrue(Files.exists(work.resolve("inside.txt")));
    assertFalse(has("outside.txt"));
  }
}
