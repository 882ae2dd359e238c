/*
 * Talks to a remote timing service and turns its replies into console output, downloaded files, or
 * empty marker files in the working directory. main picks a branch by args[0]. Most branches build
 * a GET query from a userid in args[1], a date in args[2] and, where needed, a runnerId in
 * args[3], then read the reply line by line or pass the URL to one of three download helpers.
 * keisokuUpload instead posts the lines of a local file to a second endpoint. Both archive helpers
 * call isWithinDir, so each extracted entry is kept only if it resolves inside the current
 * directory.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

class Ksok {
  /**
   * Base endpoint for every query branch; KEISOKU_URL below is used only by keisokuUpload.
   */
  private static String KOSOKU_URL = "http://www.timing-service.example/corunners/kosoku";
  private static String KEISOKU_URL = "http://www.timing-service.example/corunners/keisokuUpload";

  /**
   * Returns at once with no arguments; otherwise at most one branch runs, and an unrecognised mode
   * does nothing.
   */
  public static void main(String[] args) throws Exception {
	if (args.length == 0) {
      return;
	}
    // Uses startsWith, so any mode that begins with getWelcomeMessage takes this branch.
    if (args[0].startsWith("getWelcomeMessage")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&certificateNo=1&arg1=getWelcomeMessage";
      BufferedReader in =
		  new BufferedReader(new InputStreamReader(
			  new URL(url).openStream(), "UTF-8"));
	  String line = "";

      while ((line = in.readLine()) != null) {
        // A line containing "エラー" leaves an empty file named "error" as a flag, and the line is
        // still printed.
        if (line.contains("エラー")) {
	  	  FileOutputStream error = new FileOutputStream("error");
          error.close();
		}
        System.out.println(line);
      }

      in.close();
    }
    else if (args[0].equals("getKansouPapersize")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&certificateNo=1&arg1=getPapersize";
      BufferedReader in =
		  new BufferedReader(new InputStreamReader(
			  new URL(url).openStream(), "UTF-8"));

      // Only the first reply line is read, and it becomes the file name suffix: a reply of "A4"
      // creates the empty file "kansou_papersize_A4".
      String papersize = in.readLine();
	  FileOutputStream os = new FileOutputStream("kansou_papersize_"+papersize);
      os.close();
      in.close();
    }
    else if (args[0].equals("getShoujyouPapersize")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&certificateNo=2&arg1=getPapersize";
      BufferedReader in =
		  new BufferedReader(new InputStreamReader(
			  new URL(url).openStream(), "UTF-8"));

      String papersize = in.readLine();
	  FileOutputStream os = new FileOutputStream("shoujyou_papersize_" +
          papersize);
      os.close();
      in.close();
    }
    else if (args[0].equals("getImageFiles")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&arg1=getImageFiles";

      downloadAndExtractJar(url);
	}
    else if (args[0].startsWith("command")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&runnerId=" + args[3];
      if (args[0].equals("command2")) {
        url += "&certificateNo=2";
      }
      url += "&date=" + args[2] + "&runnerId=" + args[3];

      // Extra arguments are numbered from arg1: with six args, args[4] becomes arg1 and args[5]
      // becomes arg2. Each one recreates the same empty "noprint" file. With no extras the query
      // asks for arg1=detail.
      if (args.length >= 5) {
        for (int i = 4; i < args.length; i++) {
          url += "&arg" + (i - 3) + "=" + args[i];
		  FileOutputStream os;
          os = new FileOutputStream("noprint");
          os.close();
		}
      }
      else {
        url += "&arg1=detail";
      }

      BufferedReader in = new BufferedReader(
          new InputStreamReader(new URL(url).openStream(), "UTF-8"));
	  String line = "";

      while ((line = in.readLine()) != null) {
        // Each marker leaves an empty flag file and is stripped before printing, so stdout carries
        // only content. The test looks for "済", but only the full "（印刷済）" form is removed.
        if (line.contains("済")) {
          FileOutputStream os = new FileOutputStream("reprint");
          os.close();
          line = line.replace("（印刷済）", "");
		}
        if (line.contains("pdfserverside:")) {
          FileOutputStream os = new FileOutputStream("pdfserverside");
		  os.close();
          line = line.replace("pdfserverside:", "");
		}
        if (line.contains("multipage:")) {
          FileOutputStream os = new FileOutputStream("multipage");
          os.close();
          line = line.replace("multipage:", "");
		}
        System.out.println(line);
      }

      in.close();
    }
    else if (args[0].equals("kansou")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&runnerId=" + args[3];
      if (args.length > 4 && args[4].equals("singlepage")) {
        url += "&singlepage=Y";
      }
      // Commas in the runnerId become underscores, so runnerId "12,15" saves to "kansou12_15.pdf".
      String fname = ("kansou" + args[3] + ".pdf").replaceAll(",", "_");

      downloadFile(url, fname);
    }
    else if (args[0].equals("shoujyou")) {
      String url = KOSOKU_URL + "?userid=" + args[1] +
          "&certificateNo=2&date=" + args[2] + "&runnerId=" + args[3];
      if (args.length > 4 && args[4].equals("singlepage")) {
        url += "&singlepage=Y";
      }
      String fname = ("shoujyou" + args[3] + ".pdf").replaceAll(",", "_");

      downloadFile(url, fname);
    }
    else if (args[0].equals("kansoups")) {
      String url = KOSOKU_URL + "?userid=" + args[1] + "&date=" + args[2] +
		  "&runnerId=" + args[3] + "&arg1=outputPS";
      // The name is fixed, so a non-empty reply overwrites the previous kansou.ps.
      String fname = "kansou.ps";
      if (args.length > 4 && args[4].equals("singlepage")) {
        url += "&singlepage=Y";
      }

      downloadTextFile(url, fname);
    }
    else if (args[0].equals("shoujyoups")) {
      String url = KOSOKU_URL + "?userid=" + args[1] +
          "&certificateNo=2&date=" + args[2] + "&runnerId=" + args[3] +
		  "&arg1=outputPS";
      String fname = "shoujyou.ps";
      if (args.length > 4 && args[4].equals("singlepage")) {
        url += "&singlepage=Y";
      }

      downloadTextFile(url, fname);
    }
    else if (args[0].equals("keisokuUpload")) {
      // Needs both the userid and the path of the file to send.
      if (args.length < 3) {
        return;
      }
      String userid = args[1];
      String keisokufile = args[2];
      BufferedReader fin = null;

      // If the file cannot be opened, the process exits with status 1 before any connection is
      // made.
      try {
        fin = new BufferedReader(new FileReader(keisokufile));
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
      }

      URL url = new URL(KEISOKU_URL);
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      // println flushes at once, and the body is the userid line followed by the file's lines.
      PrintWriter out = new PrintWriter(connection.getOutputStream(), true);

      out.println(userid);

      System.out.println("Sending keisoku data");

      String buffer;
      while ((buffer = fin.readLine()) != null) {
        System.out.println(buffer);
        // The echoed line keeps "号機"; only the copy that is sent has it replaced by "gouki".
        buffer = buffer.replace("号機", "gouki");
        out.println(buffer);
      }
      // The reply is read only after every line is written; on an HTTP connection, getInputStream
      // sends the request and waits for the answer.
      BufferedReader response =
		  new BufferedReader(new InputStreamReader(
              connection.getInputStream(), "UTF-8"));
      buffer = response.readLine();
      while (buffer != null) {
        System.out.println(buffer);
        buffer = response.readLine();
      }

      fin.close();
      out.close();
      response.close();
    }
  }

  /**
   * Copies the raw bytes of the reply into fname in reads of up to 256 KiB.
   */
  private static void downloadFile(String url_str,
      String fname) throws Exception {
    InputStream is = null;
    OutputStream os = null;

    try {
      URL url = new URL(url_str);
      is = url.openStream();
      byte[] buffer = new byte[256 * 1024];
      int length = is.read(buffer);
      while (length != -1) {
        // The output is opened only once the first read returns data, so an empty reply creates no
        // file and leaves any existing file of that name untouched.
        if (os == null) {
          os = new FileOutputStream(fname);
        }
        os.write(buffer, 0, length);
        length = is.read(buffer);
      }
    } finally {
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.close();
      }
    }
  }

  /**
   * Streams the archive entry by entry into the current directory, creating directories for
   * directory entries and writing file entries through extractFile.
   */
  private static void downloadAndExtractJar(String jarURLStr) throws Exception {
    JarInputStream jarIn =
        new JarInputStream(new BufferedInputStream(
            new URL(jarURLStr).openStream()));

    try {
      JarEntry entry = jarIn.getNextJarEntry();

      while (entry != null) {
        // The containment check comes before any directory creation, so an entry such as "../x" is
        // reported and skipped.
        if (!isWithinDir(new File("."), new File(".", entry.getName()))) {
          System.out.println("Skipping entry outside target dir: " + entry.getName());
        }
        else if (entry.isDirectory()) {
          // 出力先ディレクトリ
          File dir = new File(".", entry.getName());
          if (dir.exists() == false) {  // 該当ディレクトリが無い場合
            if (dir.mkdirs() == false) {  // ディレクトリを作成
              System.out.println("Cannot create dir: " + dir);
            }
          }
        }
        else {
          // 出力先フォルダ
          File dir = new File(".");
          // ZIPからファイルを展開する
          extractFile(dir, jarIn, entry);
        }
        entry = jarIn.getNextJarEntry();  // 次のエントリーへ
      }
    } finally {
      jarIn.close();
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The separator is added so
   * that with base /work the target /work2/x fails the prefix "/work/", while /work/a/b and /work
   * itself pass.
   */
  private static boolean isWithinDir(File base, File target) throws Exception {
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator)
        ? basePath : basePath + File.separator;
    return targetPath.equals(basePath) || targetPath.startsWith(prefix);
  }

  private static void extractFile(File dir, JarInputStream jarIn,
      JarEntry entry) throws Exception {

    // ZIPファイル内の指定エントリーの指定出力先ディレクトリ
    File file = new File(dir, entry.getName());
    // Checks again against the dir passed in, since this method may be called with any directory.
    if (!isWithinDir(dir, file)) {
      System.out.println("Skipping entry outside target dir: " + entry.getName());
      return;
    }
    // If mkdirs fails, the failure is only printed, and the FileOutputStream that follows then
    // throws.
    File pfile = new File(file.getParent());
    if (pfile.exists() == false) {  // 該当ディレクトリが無い場合
      if (pfile.mkdirs() == false) {  // ディレクトリを作成
        System.out.println("Cannot create dir: " + pfile);
      }
    }

    FileOutputStream fileOut = null;
    BufferedOutputStream bufOut = null;
    byte[] buffer = new byte[256 * 1024];
    int len;

    try {
      fileOut = new FileOutputStream(file);
      bufOut = new BufferedOutputStream(fileOut);
      // Each call reads at most 2048 bytes. It returns -1 at the end of the current entry, not of
      // the whole archive, so the loop copies exactly one entry.
      while ((len = jarIn.read(buffer, 0, 2048)) != -1) {
        bufOut.write(buffer, 0, len);
      }
    }
    finally {
      if (bufOut != null) {
		bufOut.close();
	  }
      if (fileOut != null) {
        fileOut.close();  // 書き込みストリームクローズ
      }
    }
  }

  /**
   * Decodes the reply as UTF-8 and rewrites it line by line in UTF-8, ending each line with the
   * platform line separator.
   */
  private static void downloadTextFile(String url_str,
      String fname) throws Exception {
    BufferedReader in = null;
    BufferedWriter writer = null;

    try {
      URL url = new URL(url_str);
      in = new BufferedReader(new InputStreamReader(
          new DataInputStream(url.openStream()), "UTF-8"));
	  String buffer;
      buffer = in.readLine();
      while (buffer != null) {
        // The file is created only when the first line arrives, so an empty reply leaves no file,
        // as in downloadFile.
        if (writer == null) {
          writer = new BufferedWriter(
        		  new OutputStreamWriter(new DataOutputStream(
        		      new FileOutputStream(fname)), "UTF-8"));
        }
        writer.write(buffer);
        writer.newLine();
        buffer = in.readLine();
      }
    } finally {
      if (in != null) {
        in.close();
      }
      if (writer != null) {
        writer.close();
      }
    }
  }
}
