/*
 * Stand-in for the stations' servers: a small HTTP server on this machine that serves the remote
 * track files (/tracks/NAME) and the expandable entries' M3U lists (/playlists/NAME.m3u) from
 * stubs/station-files/, a live stream (/live/stream) that broadcasts those tracks in a loop, and the
 * stream's SHOUTcast v1 status page (/live/7.html) computed from what it really serves.
 */
package com.mivorio.dev516441.app912874;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer
{
	public static final int DEFAULT_PORT = 8765;
	private static final int MAX_LISTENERS = 32;
	private static final Map<Integer, StationServer> servers = new HashMap<>();

	private final File root = new File("stubs/station-files").isDirectory() ? new File("stubs/station-files") : new File("../stubs/station-files");
	private final File[] tracks;
	private final long started = System.currentTimeMillis();
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	private StationServer(int port) throws IOException
	{
		tracks = new File(root, "tracks").listFiles();
		Arrays.sort(tracks);
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		// The server's dispatcher thread takes its daemon flag from the thread that starts it.
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try
		{
			starter.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public static synchronized StationServer start(int port)
	{
		StationServer server = servers.get(port);
		if (server == null)
		{
			try
			{
				server = new StationServer(port);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unable to start the station server on port " + port, e);
			}
			servers.put(port, server);
		}
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Station server on http://localhost:" + port + "/");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			if (path.equals("/live/stream"))
			{
				stream(exchange);
			}
			else if (path.equals("/live/7.html"))
			{
				send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
			}
			else if (path.matches("/tracks/[\\w.-]+") && new File(root, path).isFile())
			{
				send(exchange, "audio/ogg", Files.readAllBytes(new File(root, path).toPath()));
			}
			else if (path.matches("/playlists/[\\w.-]+\\.m3u") && new File(root, path).isFile())
			{
				send(exchange, "audio/x-mpegurl", Files.readAllBytes(new File(root, path).toPath()));
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** SHOUTcast v1 7.html: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
	private synchronized String status()
	{
		byte[] playing = read(tracks[onAir()]);
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
				+ bitrate(playing) / 1000 + "," + title(playing) + "</body></html>";
	}

	/** The track the station broadcasts now: the tracks loop, each lasting as long as its bytes take at its bitrate. */
	private int onAir()
	{
		long total = 0;
		long[] ends = new long[tracks.length];
		for (int i = 0; i < tracks.length; i++)
		{
			total += tracks[i].length() * 8000 / bitrate(read(tracks[i]));
			ends[i] = total;
		}
		long at = (System.currentTimeMillis() - started) % total;
		int i = 0;
		while (ends[i] <= at)
		{
			i++;
		}
		return i;
	}

	/** Streams the tracks from the one on air, endlessly, at their bitrate, while the client reads. */
	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			if (currentListeners >= MAX_LISTENERS)
			{
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (int i = onAir(); ; i = (i + 1) % tracks.length)
			{
				byte[] data = read(tracks[i]);
				int quarterSecond = bitrate(data) / 32;
				for (int at = 0; at < data.length; at += quarterSecond)
				{
					out.write(data, at, Math.min(quarterSecond, data.length - at));
					out.flush();
					Thread.sleep(250);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	private static byte[] read(File file)
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The nominal bitrate (bits per second) in the Ogg Vorbis identification header. */
	private static int bitrate(byte[] ogg)
	{
		int header = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("\u0001vorbis");
		return ByteBuffer.wrap(ogg, header + 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The TITLE entry of the Vorbis comment header; each entry is preceded by its length. */
	private static String title(byte[] ogg)
	{
		int at = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("TITLE=");
		int length = ByteBuffer.wrap(ogg, at - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return new String(ogg, at + 6, length - 6, StandardCharsets.UTF_8);
	}
}
