/*
 * Test base: starts the stand-in server with PelviriaDisguise from the test class path as the
 * console host does, runs console lines, and serves skin lookups with chosen answers.
 */
package org.pelviria.disguise;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.LocalPlayer;

abstract class HostTest {
	@TempDir
	File root;
	final List<String> out = new CopyOnWriteArrayList<>();
	Console console;
	private HttpServer lookup;

	/** Starts the host with its Mojang stand-in (lookupUrl null) or another lookup server. */
	void start(String lookupUrl, String... standins) throws Exception {
		console = new Console(root, getClass().getClassLoader(), out::add, lookupUrl, standins);
	}

	/** Writes the plug-in's config.yml before start; the host keeps it but for the lookup URLs. */
	void config(String yaml) throws IOException {
		File file = new File(root, "plugins/PelviriaDisguise/config.yml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), yaml);
	}

	void run(String... lines) {
		for (String line : lines) console.run(line);
	}

	LocalPlayer player(String name) {
		return console.server.player(name);
	}

	boolean printed(String text) {
		return out.stream().anyMatch(line -> line.contains(text));
	}

	/** A lookup server on loopback answering each request path with "status[ body]"; counts requests. */
	String lookup(AtomicInteger requests, Function<String, String> answer) throws IOException {
		lookup = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		lookup.createContext("/", exchange -> {
			requests.incrementAndGet();
			String[] reply = answer.apply(exchange.getRequestURI().getPath()).split(" ", 2);
			byte[] body = reply.length > 1 ? reply[1].getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
			try (OutputStream stream = exchange.getResponseBody()) { stream.write(body); }
		});
		lookup.start();
		return "http://" + lookup.getAddress().getHostString() + ":" + lookup.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		if (console != null) console.stop();
		if (lookup != null) lookup.stop(0);
	}
}
