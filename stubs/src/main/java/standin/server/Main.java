// Stand-in server console: the start of the stand-in for a Paper server.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * {@code java -jar stand-in-server.jar [folder]}: loads each jar in {@code <folder>/plugins}
 * (default folder {@code server}), then runs one action per line of standard input on the main
 * thread. End of input or {@code stop} disables the plugins and exits. Actions:
 * <pre>
 * join NAME | quit NAME | op NAME | perm NAME NODE
 * cmd NAME|console COMMAND LINE      tab NAME|console PARTIAL LINE
 * click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|...] | drag NAME SLOT | close NAME | show NAME
 * give NAME MATERIAL AMOUNT          wait SECONDS                    stop
 * </pre>
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Path.of(args.length > 0 ? args[0] : "server"));
        server.loadPlugins();
        server.print("[server] Ready. Type an action per line; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            server.print("> " + line.trim());
            if (!server.action(line)) {
                System.exit(0);
            }
        }
        server.stop();
        System.exit(0);
    }
}
