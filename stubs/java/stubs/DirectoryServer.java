/*
 * Stand-in for the business directory server behind ShellPlugin.DIRECTORY_URL, which can't be
 * had here: a small HTTPS server on 127.0.0.1 port 443 that serves the directory JSON file it is
 * given at /directory.json. Its key and certificate, for the directory's host, are made at build
 * time in target/directory.p12 and taken through javax.net.ssl.keyStore; stubs/hosts points that
 * host at this machine (jdk.net.hosts.file). README.md says how to start it for a try.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public class DirectoryServer {
    private final HttpsServer server;

    public DirectoryServer(Path directory) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/directory.json", exchange -> {
            byte[] body = Files.readAllBytes(directory);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new DirectoryServer(Paths.get(args.length > 0 ? args[0] : "stubs/directory.json"));
        System.out.println("Directory at https://hub.shop.example/directory.json (127.0.0.1:443)");
    }
}
