// Stand-in for the question-bank service (https://bank-service.example/api/v1/bank), which can't be had here.
// JDK only. It serves the published bank file given as the first argument at GET /api/v1/bank as
// application/json, over HTTPS on 127.0.0.1:443, and reads the file on each request. Its certificate is the
// one the build makes with keytool (target/stub.p12, or the second argument); stubs/hosts points the name here.
// Start: java stubs/bank/BankStub.java stubs/bank.json   (port 443 needs root)
package bank;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BankStub {
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args.length > 1 ? args[1] : "target/stub.p12"));
        System.out.println("Serving " + args[0] + " at https://bank-service.example/api/v1/bank");
    }

    public static HttpsServer start(Path bank, Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/bank", exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals("/api/v1/bank")) { exchange.sendResponseHeaders(404, -1); return; }
                if (!exchange.getRequestMethod().equals("GET")) { exchange.sendResponseHeaders(405, -1); return; }
                byte[] body = Files.readAllBytes(bank);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
