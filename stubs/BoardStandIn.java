/*
 * STAND-IN for the image sensor board (its HPS and FPGA), which is a device and is not rebuilt here.
 * A small TCP server that speaks the protocol written down in Network's class comment, so the program
 * can be run and tested without the board. Start it with: java stubs/BoardStandIn.java PORT
 * (port 0 picks a free one; the port it listens on is printed on the first line).
 *
 * It keeps the settings use_nsf, use_psf, t_col, exp_rows and time_mult: "NAME VALUE" sets one, "NAME"
 * answers its value. "frame" takes a frame pair and holds it; "getframe" hands out the next held frame.
 * "setup" copies the settings to the FPGA configuration that "state" answers; "reset" restores the
 * defaults; "start" and "stop" set the streaming flag; "test N" sends N bytes, byte i being i modulo 256.
 * A frame is computed from the settings: the DDS frame holds dds = 500 + (x + y) % 64, the real frame
 * dds + exp_rows * 2^time_mult * (336 + x) / 336, both as 14-bit values (x the column, y the row).
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class BoardStandIn {
	static final Map<String, Integer> DEFAULTS = Map.of("use_nsf", 1, "use_psf", 0, "t_col", 2, "exp_rows", 100, "time_mult", 0);
	static final Map<String, Integer> settings = new HashMap<>(DEFAULTS);
	static final Map<String, Integer> fpga = new TreeMap<>(DEFAULTS);
	static final Deque<byte[]> held = new ArrayDeque<>();
	static boolean streaming = false;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Board stand-in listening on port " + server.getLocalPort());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = new BufferedOutputStream(client.getOutputStream());
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				byte[] output;
				synchronized (settings) {
					output = answer(line.trim().split(" +"));
				}
				out.write(((output != null ? "1: ACCEPTED" : "0: REFUSED") + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (in.readLine() == null) break; // the client's "OK"
				if (output != null) {
					out.write(output);
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("Client left: " + e.getMessage());
		}
	}

	/** @return The output of an accepted request (empty for none), or null when it is refused. */
	static byte[] answer(String[] w) {
		byte[] none = new byte[0];
		try {
			switch (w[0]) {
				case "frame":
					held.add(frame(true));
					held.add(frame(false));
					return none;
				case "getframe":
					return held.poll();
				case "setup":
					fpga.putAll(settings);
					return none;
				case "state":
					StringBuilder state = new StringBuilder();
					fpga.forEach((name, value) -> state.append(name).append(' ').append(value).append('\n'));
					return state.append("streaming ").append(streaming ? 1 : 0).append('\n').toString().getBytes(StandardCharsets.UTF_8);
				case "reset":
					settings.putAll(DEFAULTS);
					fpga.putAll(DEFAULTS);
					held.clear();
					streaming = false;
					return none;
				case "start":
				case "stop":
					streaming = w[0].equals("start");
					return none;
				case "test":
					byte[] pattern = new byte[Integer.parseInt(w[1])];
					for (int i = 0; i < pattern.length; i++) pattern[i] = (byte) i;
					return pattern;
				default:
					if (!settings.containsKey(w[0]) || w.length > 2) return null;
					if (w.length == 1) return (settings.get(w[0]) + "\n").getBytes(StandardCharsets.UTF_8);
					settings.put(w[0], Integer.parseInt(w[1]));
					return none;
			}
		} catch (RuntimeException e) { // a missing or malformed number
			return null;
		}
	}

	static byte[] frame(boolean real) {
		byte[] bytes = new byte[2 * 256 * 336];
		int gain = settings.get("exp_rows") << settings.get("time_mult");
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 336; x++) {
				int value = 500 + (x + y) % 64;
				// The real frame's top bit is sent inverted.
				if (real) value = Math.min(0x3fff, value + gain * (336 + x) / 336) ^ 0x2000;
				int i = 2 * (y * 336 + x);
				bytes[i] = (byte) value;
				bytes[i + 1] = (byte) (value >> 8);
			}
		}
		return bytes;
	}
}
