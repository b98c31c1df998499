/*
 * A one-shot admin client for Proxy. It connects to the given host and port, sends the command as
 * a single line, then prints each line of the reply until the proxy closes the connection. Missing
 * or invalid arguments print the usage text and exit with status 1.
 */
package cn.melneria.common.multicast.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

public class ProxyAdmin {

  private static final String USAGE = "Usage: java -cp classpath package.ProxyAdmin host port command\n"
      + "command:\n" + "  help - 显示帮助信息\n" + "  info - 显示统计信息\n";

  public static void main(String[] args) throws IOException {
    InetAddress address = null;
    int port = 0;
    String command = null;
    try {
      address = InetAddress.getByName(args[0]);
      port = Integer.parseInt(args[1]);
      command = args[2].trim();
    } catch (Exception e) {
      System.out.println(USAGE);
      e.printStackTrace();
      System.exit(1);
    }
    Socket conn = null;
    try {
      conn = new Socket(address, port);
      Writer out = new OutputStreamWriter(conn.getOutputStream());
      // The line ending lets the proxy's readLine return the command.
      out.write(command + "\r\n");
      out.flush();
      BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line = null;
      // Ends when the proxy closes the socket after its one reply, which may have no final line
      // break.
      while ((line = br.readLine()) != null) {
        System.out.println(line);
      }
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
