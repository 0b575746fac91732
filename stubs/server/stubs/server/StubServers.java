/*
 * Starts the replacements of the outside servers (stubs/) on this machine: the claims web service
 * (ClaimsServer) and the video-call signalling stand-in (SignallingServer). Settings:
 * --port (8090), --signalling-port (10000), --data (folder holding claims.json; default
 * stubs/server/data copied to target/stub-data) and --record-seconds (60; 0 records until the
 * client leaves).
 */
package stubs.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StubServers {

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("--port", "8090");
        settings.put("--signalling-port", "10000");
        settings.put("--data", "target/stub-data");
        settings.put("--record-seconds", "60");
        for (int i = 0; i + 1 < args.length; i += 2)
            settings.put(args[i], args[i + 1]);

        File data = new File(settings.get("--data"));
        if (!new File(data, "claims.json").exists()) {
            data.mkdirs();
            Files.copy(new File("stubs/server/data/claims.json").toPath(), new File(data, "claims.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        int signallingPort = Integer.parseInt(settings.get("--signalling-port"));
        ClaimsServer claims = new ClaimsServer(Integer.parseInt(settings.get("--port")), data, signallingPort);
        claims.start();
        String stun = new JSONObject(new String(Files.readAllBytes(new File(data, "claims.json").toPath()))).getString("StunServer");
        new SignallingServer(signallingPort, stun, Integer.parseInt(settings.get("--record-seconds"))).start();
        System.out.println("Claims server on 127.0.0.1:" + claims.getPort() + ", signalling on 127.0.0.1:" + signallingPort + ", data in " + data);
    }
}
