/*
 * Stand-in for an SC403-style attendance terminal (a device, not part of this project), for trying
 * and testing the attendance sync here. JDK only, with Debian's busybox:
 *   java stubs/AttendanceTerminal.java PORT LOGIN PASSWORD FOLDER
 *
 * A TCP server in the style of the terminal's telnet: it prompts "login:" and "Password:", gives
 * no shell to a wrong pair, else prompts "# " and runs each line with busybox (busybox sh -c, its
 * applets first on the PATH, so tftp is busybox tftp), with /mnt/mtdblock/data mapped to FOLDER,
 * then prints the output and a new prompt.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class AttendanceTerminal {

    static String login, password, folder;
    static Path applets;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        login = args[1];
        password = args[2];
        folder = new File(args[3]).getAbsolutePath();
        // busybox's applets by name, so that the shell finds them before the system's commands
        applets = Files.createTempDirectory("busybox-applets");
        Process list = new ProcessBuilder("busybox", "--list").start();
        for (String name : new String(list.getInputStream().readAllBytes()).split("\\s+")) {
            if (!name.isEmpty()) Files.createSymbolicLink(applets.resolve(name), Path.of("/bin/busybox"));
        }
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("AttendanceTerminal on port " + port + ", data in " + folder);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> session(s)).start();
            }
        }
    }

    static void session(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            OutputStream out = s.getOutputStream();
            out.write("login: ".getBytes());
            String user = in.readLine();
            out.write("Password: ".getBytes());
            String pass = in.readLine();
            if (!login.equals(user) || !password.equals(pass)) {
                out.write("\nLogin incorrect\n".getBytes());
                System.out.println("login refused for " + user);
                return;
            }
            out.write("\n# ".getBytes());
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("# " + line);
                ProcessBuilder pb = new ProcessBuilder("busybox", "sh", "-c", line.replace("/mnt/mtdblock/data", folder))
                        .directory(new File(folder)).redirectErrorStream(true);
                pb.environment().put("PATH", applets + ":" + pb.environment().get("PATH"));
                Process p = pb.start();
                byte[] output = p.getInputStream().readAllBytes();
                p.waitFor();
                System.out.print(new String(output));
                out.write(output);
                out.write("# ".getBytes());
            }
        } catch (Exception e) {
            System.out.println("session ended: " + e);
        }
    }
}
