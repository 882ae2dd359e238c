// Stand-in of the race timing service that Ksok calls (/corunners/kosoku and
// /corunners/keisokuUpload), for tries and tests only; it keeps uploads in memory.
// Start it from the project root with `java stubs/TimingService.java PORT` and run Ksok with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. Its users are in stubs/users.txt
// (`userid kansou-paper-size shoujyou-paper-size`), their images in stubs/images/<userid>/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class TimingService {
  private static final Path DIR = Path.of("stubs");
  private static final Map<String, String[]> users = new HashMap<>();
  // userid -> runnerId -> h:mm:ss
  private static final Map<String, Map<String, String>> times = new HashMap<>();
  // userid/certificateNo/runnerId of each certificate served as PDF
  private static final Set<String> printed = new HashSet<>();

  public static void main(String[] args) throws Exception {
    for (String line : Files.readAllLines(DIR.resolve("users.txt"))) {
      String[] f = line.trim().split("\\s+");
      if (f.length == 3) {
        users.put(f[0], f);
        times.put(f[0], new HashMap<>());
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(
        InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/corunners/", TimingService::handle);
    server.start();
  }

  private static synchronized void handle(HttpExchange ex) throws IOException {
    byte[] body;
    try {
      body = ex.getRequestURI().getPath().endsWith("/keisokuUpload")
          ? text(upload(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
          : kosoku(query(ex.getRequestURI().getRawQuery()));
    } catch (Exception e) {
      body = text("エラー: " + e);
    }
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  private static String upload(String body) {
    String[] lines = body.split("\r?\n");
    Map<String, String> records = times.get(lines[0].trim());
    if (records == null) {
      return "エラー: unknown user " + lines[0];
    }
    int count = 0;
    for (int i = 1; i < lines.length; i++) {
      String[] f = lines[i].trim().split(",");
      if (f.length == 3) {
        records.put(f[1].trim(), f[2].trim());
        count++;
      }
    }
    return "Received " + count + " records";
  }

  private static byte[] kosoku(Map<String, String> q) throws IOException {
    String user = q.getOrDefault("userid", "");
    if (!users.containsKey(user)) {
      return text("エラー: unknown user " + user);
    }
    String cert = q.getOrDefault("certificateNo", "1");
    String arg1 = q.getOrDefault("arg1", "");
    String[] ids = q.getOrDefault("runnerId", "").split(",");
    if (arg1.equals("getWelcomeMessage")) {
      return text("Welcome, " + user + ". Race date: " + q.get("date"));
    }
    if (arg1.equals("getPapersize")) {
      return text(users.get(user)[cert.equals("2") ? 2 : 1]);
    }
    if (arg1.equals("getImageFiles")) {
      return imageJar(DIR.resolve("images").resolve(user));
    }
    if (arg1.equals("detail")) {
      StringBuilder s = new StringBuilder("pdfserverside:" + (ids.length > 1 ? "multipage:" : ""));
      for (String id : ids) {
        String time = times.get(user).get(id);
        s.append(id).append(time == null ? " no record" : " " + time + " place " + place(user, time));
        s.append(printed.contains(user + "/" + cert + "/" + id) ? "（印刷済）\n" : "\n");
      }
      return text(s.toString().trim());
    }
    List<List<String>> pages = new ArrayList<>();
    for (String id : ids) {
      String time = times.get(user).get(id);
      List<String> page = new ArrayList<>(List.of(
          cert.equals("2") ? "Award Certificate" : "Finisher Certificate", "Runner " + id));
      page.addAll(time == null ? List.of("No record")
          : List.of("Time " + time, "Place " + place(user, time)));
      if ("Y".equals(q.get("singlepage")) && !pages.isEmpty()) {
        pages.get(0).addAll(page);
      }
      else {
        pages.add(page);
      }
    }
    if (arg1.equals("outputPS")) {
      return postScript(pages);
    }
    for (String id : ids) {
      printed.add(user + "/" + cert + "/" + id);
    }
    return pdf(pages);
  }

  private static int place(String user, String time) {
    return 1 + (int) times.get(user).values().stream()
        .filter(t -> seconds(t) < seconds(time)).count();
  }

  private static int seconds(String hms) {
    int s = 0;
    for (String part : hms.split(":")) {
      s = s * 60 + Integer.parseInt(part);
    }
    return s;
  }

  private static byte[] imageJar(Path dir) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes);
        Stream<Path> files = Files.walk(dir)) {
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        jar.putNextEntry(new JarEntry(dir.relativize(f).toString().replace('\\', '/')));
        jar.write(Files.readAllBytes(f));
      }
    }
    return bytes.toByteArray();
  }

  private static byte[] postScript(List<List<String>> pages) {
    StringBuilder s = new StringBuilder("%!PS-Adobe-3.0\n%%Pages: " + pages.size() + "\n");
    for (int i = 0; i < pages.size(); i++) {
      s.append("%%Page: ").append(i + 1).append(' ').append(i + 1)
          .append("\n/Helvetica findfont 14 scalefont setfont\n");
      int y = 770;
      for (String line : pages.get(i)) {
        s.append("72 ").append(y).append(" moveto (").append(line).append(") show\n");
        y -= 18;
      }
      s.append("showpage\n");
    }
    return text(s.append("%%EOF").toString());
  }

  private static byte[] pdf(List<List<String>> pages) {
    List<String> objs = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) {
      kids.append(4 + 2 * i).append(" 0 R ");
    }
    objs.add("<< /Type /Catalog /Pages 2 0 R >>");
    objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
    objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
    for (int i = 0; i < pages.size(); i++) {
      StringBuilder content = new StringBuilder("BT /F1 14 Tf 18 TL 72 788 Td");
      for (String line : pages.get(i)) {
        content.append(" (").append(line).append(") '");
      }
      content.append(" ET");
      objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font"
          + " << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
      objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
    }
    StringBuilder s = new StringBuilder("%PDF-1.4\n");
    StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
    for (int i = 0; i < objs.size(); i++) {
      xref.append(String.format("%010d 00000 n \n", s.length()));
      s.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
    }
    int start = s.length();
    s.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1)
        .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    return text(s.toString());
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.putIfAbsent(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return q;
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
