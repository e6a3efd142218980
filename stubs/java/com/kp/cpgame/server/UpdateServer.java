/*
 * Stand-in for the vendor's update server, on 127.0.0.1 and a free port: it answers the SDK's
 * update check with the version, download URL, md5 and sync type of the plug-in file it is given,
 * and serves that file at the download URL. The md5 is taken from the file's bytes when the server
 * starts; the file is read again for each download.
 */
package com.kp.cpgame.server;

import com.kp.cpgame.sdk.utils.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer mServer;

    public UpdateServer(File plugin, String versionName, int sync) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String answer = String.format("{\"versionName\":\"%s\",\"downUrl\":\"%s/plugin\",\"md5\":\"%s\",\"sync\":%d}",
                versionName, getBaseUrl(), FileUtils.getMD5(plugin), sync);
        mServer.createContext("/sdk/version", exchange -> send(exchange, answer.getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/plugin", exchange -> send(exchange, Files.readAllBytes(plugin.toPath())));
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
