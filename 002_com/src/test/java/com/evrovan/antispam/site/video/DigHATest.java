/*
 * Serves a product page from an HttpServer on a free loopback port and points the digha.url system
 * property at it. DigHA.main is then run with standard error captured and System.exit turned into
 * an Exit carrying the status. The handler embeds the stock field in the page when each request
 * comes in, so one server serves every case.
 */
package com.evrovan.antispam.site.video;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * DigHA reads a product page (setting digha.url, here a page served on this machine) and ends with
 * its stock state as exit status. Its System.exit is caught by a security manager that this class
 * sets and takes away again.
 */
public class DigHATest {
    HttpServer server;
    /**
     * The handler reads this on each request, so run changes the page simply by setting it first.
     */
    String stock;

    /**
     * It extends SecurityException because checkExit may throw only that kind of exception.
     */
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.html", ex -> {
            byte[] page = ("<html><body><div data-product-name=\"Aptamil Milchnahrung HA HA免敏奶粉 3段 (800g)\">"
                    + "<span class=\"product-note align-right right\">" + stock + "</span></div></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is the number of UTF-8 bytes, not characters, because the page contains
            // Chinese text.
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        server.start();
        // The url is built from the port the server actually got.
        System.setProperty("digha.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.html");
    }

    @After
    public void stop() {
        server.stop(0);
        // Clearing the property keeps it from reaching other tests in the same JVM.
        System.clearProperty("digha.url");
    }

    /** Runs DigHA; returns exit status and what it printed to stderr. */
    String run(String stockText) {
        stock = stockText;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        // Allowing every permission lets the test later remove the manager, and lets DigHA open
        // its connection.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        // This value stays if main returns without calling exit.
        int status = Integer.MIN_VALUE;
        try {
            DigHA.main(new String[0]);
        } catch (Exit e) {
            status = e.status;
        } finally {
            // Both changes are undone in finally, whether main exits, returns or throws.
            System.setSecurityManager(null);
            System.setErr(err);
        }
        // Returns the status and the trimmed standard error text, joined by one space.
        return status + " " + buf.toString().trim();
    }

    @Test
    public void stockStateOfTheProductIsTheExitStatus() {
        // Three stock texts give exit statuses 1, 0 and -1, each with its own message.
        assertEquals("1 On Stock", run("可立即发货"));
        assertEquals("0 Out Stock", run("目前暂时缺货"));
        assertEquals("-1 Error Template!!", run("预售"));
    }
}
