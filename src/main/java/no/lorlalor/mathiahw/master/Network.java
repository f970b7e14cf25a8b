package no.lorlalor.mathiahw.master;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TCP connection to the board's HPS. The protocol, on one connection:
 * <ol>
 * <li>the client sends a request as a text line ending in '\n' (for cmdSend, the words after "hps");</li>
 * <li>the board answers one status line: "1: ACCEPTED" when it takes the request, anything else when not;</li>
 * <li>the client sends "OK";</li>
 * <li>only then, and only when accepted, the board sends the request's output. A request that sets
 * something sends none.</li>
 * </ol>
 * Network's own requests and their output: "getframe" (the next held frame, 2*256*336 raw bytes;
 * refused when the board holds none), "state" (the FPGA configuration as "NAME VALUE" lines), "test N"
 * (N raw bytes, byte i being i modulo 256), and "setup", "start", "stop", "reset" (no output).
 * Text lines and raw bytes share the stream, so everything is read through one byte stream.
 */
public class Network {
	/**
	 * Read by init's retry loop: setting it true from another thread ends the loop and makes init
	 * return null.
	 */
	static volatile boolean cancel = false;
	/**
	 * Every request holds this lock from its request line to the end of its output, so two threads
	 * never interleave on the one stream.
	 */
	final ReentrantLock net_lock = new ReentrantLock();
	Socket socket;
	InputStream in;
	OutputStream out;
	Runnable frameRunnable, scriptRunnable, debugRunnable;

	static Network init(String ip, int port, int timeout, Runnable frameRunnable, Runnable scriptRunnable, Runnable debugRunnable) throws IOException{
		// Cleared first, so a cancel left over from an earlier attempt does not stop this one.
		cancel = false;
		// timeout is in seconds; the long factor keeps a large timeout from overflowing int.
		long deadline = System.currentTimeMillis() + timeout*1000L;
		while(!cancel){
			Socket socket = new Socket();
			try{
				socket.connect(new InetSocketAddress(ip, port), 500);
				// A read now waits at most 3 s; after that, readLine gives null and the request
				// counts as refused.
				socket.setSoTimeout(3000);
				Network net = new Network();
				net.socket = socket;
				// Buffered because readLine takes one byte per read.
				net.in = new BufferedInputStream(socket.getInputStream());
				net.out = socket.getOutputStream();
				net.frameRunnable = frameRunnable;
				net.scriptRunnable = scriptRunnable;
				net.debugRunnable = debugRunnable;
				return net;
			} catch(UnknownHostException e){
				// Retrying cannot resolve the host, so this fails at once.
				throw e;
			} catch(IOException e){
				// A socket whose connect failed cannot be reused, so each try opens a new one.
				socket.close();
				// Past the deadline, the last connect error is thrown.
				if(System.currentTimeMillis() >= deadline) throw e;
				try{
					Thread.sleep(200);
				} catch(InterruptedException ie){
					return null;
				}
			}
		}
		return null;
	}

	void send(String msg){
		try{
			out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * @return The next line without its '\n', or null at the end of the stream or when none comes in time.
	 */
	String readLine(){
		StringBuilder line = new StringBuilder();
		try{
			// Each byte becomes one char, so only single-byte text reads correctly; a '\r' stays
			// in the line.
			for(int c = in.read(); c != '\n'; c = in.read()){
				// A partial line before the end of the stream is dropped.
				if(c < 0) return null;
				line.append((char) c);
			}
			return line.toString();
		} catch(IOException e){
			return null;
		}
	}

	int waitUntilAvailable(int ms){
		long deadline = System.currentTimeMillis() + ms;
		try{
			while(in.available() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(1);
			return in.available();
		} catch(IOException | InterruptedException e){
			return 0;
		}
	}

	String readNonBlocking(){
		try{
			int n = in.available();
			if(n == 0) return null;
			return new String(in.readNBytes(n), StandardCharsets.UTF_8);
		} catch(IOException e){
			return null;
		}
	}

	boolean close(){
		try{
			socket.close();
			return true;
		} catch(IOException e){
			return false;
		}
	}

	/**
	 * Sends a request and completes the handshake.
	 * @return Whether the board accepted the request
	 */
	private boolean request(String msg){
		send(msg);
		String status = readLine();
		// With no status line, "OK" is not sent.
		if(status == null) return false;
		// Sent on refusal too, because the board waits for "OK" before the next request.
		send("OK");
		return status.startsWith("1: ACCEPTED");
	}

	private boolean requestLocked(String msg){
		net_lock.lock();
		try{
			return request(msg);
		} finally{
			net_lock.unlock();
		}
	}

	boolean cmdSetup(){
		return requestLocked("setup");
	}

	boolean cmdStart(){
		return requestLocked("start");
	}

	boolean cmdStop(){
		return requestLocked("stop");
	}

	boolean cmdReset(){
		return requestLocked("reset");
	}

	boolean cmdState(){
		net_lock.lock();
		try{
			if(!request("state")) return false;
			waitUntilAvailable(100);
			// The output carries no length, so this reads what arrives within 100 ms and whatever
			// is already buffered; text that comes later stays in the stream.
			for(String text = readNonBlocking(); text != null; text = readNonBlocking()) System.out.print(text);
			return true;
		} finally{
			net_lock.unlock();
		}
	}

	boolean cmdFrame(byte[] buf){
		net_lock.lock();
		try{
			if(!request("getframe")) return false;
			// buf must be exactly one frame, 2*256*336 bytes. A short read means the stream ended
			// or timed out.
			if(in.readNBytes(buf, 0, buf.length) < buf.length) return false;
			// Runs on the calling thread while the lock is still held.
			if(frameRunnable != null) frameRunnable.run();
			return true;
		} catch(IOException e){
			e.printStackTrace();
			return false;
		} finally{
			net_lock.unlock();
		}
	}

	boolean cmdTest(int n) throws IOException{
		net_lock.lock();
		try{
			if(!request("test " + n)) return false;
			byte[] data = in.readNBytes(n);
			if(data.length < n) return false;
			for(int i = 0; i < n; i++){
				// (byte) i matches the board's i modulo 256, e.g. i = 300 gives 44.
				if(data[i] != (byte) i) return false;
			}
			return true;
		} finally{
			net_lock.unlock();
		}
	}
}
