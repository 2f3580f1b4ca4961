/*
 * Stand-in for the map's servers, which can't be reached here: the tile server
 * (q0..q3.tiles.example), the hotspot server (map-js.example) and the coordinate lookup
 * (api.example). One small HTTP server on 127.0.0.1:80; stubs/hosts points those names at it for
 * the test JVM (-Djdk.net.hosts.file). Every answer is computed from the request:
 * - /resource/mappic/{map}/3/lv{L}/{col},{row}.jpg: a 256x256 JPEG in tileColor(L, col, row),
 *   sent as image/jpeg, as a real tile server sends it;
 * - /resource/js/{map}/mapex/3/5/{col/10}/{col},{row}.js: the hotspots of stubs/hotspots.txt that
 *   lie in that level-5 block, as one {"hotspot":{...}} line;
 * - /getxy.shtml?lng=&lat= and /getxyBaidu.shtml?lngb=&latb=: {"x":..,"y":..} by the local affine
 *   approximation (the one of ProjConvert.baiduToOcn2, for both), "Error" for a value that is not
 *   a number, "none" for a point off the OCN plane (0 to 0x200000).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MapServer {

	private static HttpServer server;

	/** Starts the server once; a second class loader of the same JVM finds it serving already. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/resource/mappic/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String[] p = ex.getRequestURI().getPath().split("/");
				String[] cr = p[6].replace(".jpg", "").split(",");
				int level = Integer.parseInt(p[5].substring(2));
				BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(tileColor(level, Integer.parseInt(cr[0]), Integer.parseInt(cr[1]))));
				g.fillRect(0, 0, 256, 256);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", out);
				reply(ex, 200, "image/jpeg", out.toByteArray());
			}
		});
		server.createContext("/resource/js/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String[] p = ex.getRequestURI().getPath().split("/");
				String[] cr = p[p.length - 1].replace(".js", "").split(",");
				String line = hotspotBlock(p[3], Integer.parseInt(cr[0]), Integer.parseInt(cr[1]));
				reply(ex, 200, "text/plain; charset=UTF-8", line.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/getxy", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = new LinkedHashMap<String, String>();
				String query = ex.getRequestURI().getRawQuery();
				for (String pair : (query == null ? "" : query).split("&")) {
					String[] kv = pair.split("=", 2);
					// getxyBaidu names them lngb and latb
					q.put(kv[0].replaceAll("b$", ""), kv.length > 1 ? kv[1] : "");
				}
				reply(ex, 200, "text/plain", lookup(q.get("lng"), q.get("lat")).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** The colour of a tile: neighbours differ by at least 0x66 in red (col) or green (row). */
	public static int tileColor(int level, int col, int row) {
		int r = Math.floorMod(level * 5 + col * 3, 8) * 0x22;
		int g = Math.floorMod(row * 3 + col, 8) * 0x22;
		int b = Math.floorMod(level + col + row * 5, 8) * 0x22;
		return r << 16 | g << 8 | b;
	}

	public static String lookup(String lng, String lat) {
		double x, y;
		try {
			double dx = (Double.parseDouble(lng) - 113.98037) * 214293.74333333335 + 645537.3;
			double dy = (Double.parseDouble(lat) - 22.539246) * -232736.01333333334 + 143025.36;
			// rotate by 45 degrees, flatten y by sin 45, scale by the O level ratio
			double s = Math.sqrt(0.5);
			x = (dx * s - dy * s) * 2.8452876;
			y = (dx * s + dy * s) * s * 2.8452876;
		} catch (RuntimeException e) {
			return "Error";
		}
		if (!(x >= 0 && x < 0x200000 && y >= 0 && y < 0x200000))
			return "none";
		return "{\"x\":" + Math.round(x) + ",\"y\":" + Math.round(y) + "}";
	}

	/** The hotspots of a map whose label point lies in level-5 block (col, row), by level-3 cell. */
	static String hotspotBlock(String mapId, int col, int row) throws IOException {
		Map<String, StringBuilder> cells = new LinkedHashMap<String, StringBuilder>();
		for (String line : Files.readAllLines(new File("stubs/hotspots.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 4 || !f[0].equals(mapId))
				continue;
			String[] pts = f[3].trim().split(" ");
			StringBuilder xs = new StringBuilder(), ys = new StringBuilder();
			double cx = 0, cy = 0;
			for (int i = 0; i <= pts.length; i++) {
				// the ring is sent closed: its first point again at the end
				String[] xy = pts[i % pts.length].split(",");
				xs.append(i > 0 ? "," : "").append(xy[0]);
				ys.append(i > 0 ? "," : "").append(xy[1]);
				if (i < pts.length) {
					cx += Double.parseDouble(xy[0]) / pts.length;
					cy += Double.parseDouble(xy[1]) / pts.length;
				}
			}
			int cellCol = (int) Math.floor(cx / 256) >> 2, cellRow = (int) Math.floor(cy / 256) >> 2;
			if (cellCol >> 2 != col || cellRow >> 2 != row)
				continue;
			String key = "3," + cellCol + "," + cellRow;
			StringBuilder cell = cells.get(key);
			if (cell == null)
				cells.put(key, cell = new StringBuilder());
			cell.append(cell.length() > 0 ? "," : "").append("{\"id\":").append(f[1]).append(",\"name\":\"")
					.append(f[2]).append("\",\"xs\":\"").append(xs).append("\",\"ys\":\"").append(ys)
					.append("\",\"x\":").append(Math.round(cx)).append(",\"y\":").append(Math.round(cy)).append("}");
		}
		StringBuilder json = new StringBuilder("{\"hotspot\":{");
		for (Map.Entry<String, StringBuilder> e : cells.entrySet())
			json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append('"').append(e.getKey())
					.append("\":[").append(e.getValue()).append("]");
		return json.append("}}").toString();
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
