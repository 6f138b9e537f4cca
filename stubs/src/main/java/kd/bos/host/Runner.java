// Host stand-in: the start of the program: seed file, then commands on standard input.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Usage: Runner seed.json < commands.txt ; prints the output lines of each command. */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Store.reset();
        if (args.length > 0) {
            Store.loadSeed(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        }
        Out.take();
        Client client = new Client();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            client.exec(line.trim());
            for (String out : Out.take()) {
                System.out.println(out);
            }
        }
    }
}
