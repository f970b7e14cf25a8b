/*
 * Drives the imaging device over a Network connection. connect opens the link, and cmd parses
 * typed command lines and dispatches them. The capture methods send "hps frame" and then read two
 * 2*256*336-byte buffers in turn: the first is kept as the frame and the second as the DDS frame.
 * bytes2Frame turns the raw bytes into 256x336 int frames, which are averaged with ImageMath or
 * written as LZW-compressed 16-bit grayscale TIFFs. The TIFF directory and file name come from
 * device settings queried over the same link. Multi-step exchanges hold connection.net_lock so the
 * streaming thread started by cmdStart cannot interleave its reads with them.
 */
package no.lorlalor.mathiahw.master;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageWriterSpi;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javafx.application.Platform;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImagerCtrl{
	Network connection;
	/**
	 * Default receive buffer for cmdFrame when it is passed null: 2 bytes per pixel for 256 rows
	 * of 336 columns.
	 */
	byte[] curFrame = new byte[2*256*336];
	WindowController window;
	ImageWriter tiffWriter;
	ImageWriteParam tiffParams;
	/**
	 * Averaged dark frames, replaced by cmdCaptureBlack; cmdCapture subtracts blackframe_dds when
	 * the black option is checked.
	 */
	int[][] blackframe = new int[256][336];
	int[][] blackframe_dds = new int[256][336];
	static final double MIN_PIX_VALUE = -1024.0;
	static final double MAX_PIX_VALUE = 16383.0;

	/**
	 * Written by cmdStart and cmdStop but read in the loop of the stream thread, so it is volatile
	 * to make the change visible to that thread.
	 */
	volatile boolean tmpstream;

	/**
	 * Builds one LZW TIFF writer that is shared by every writeImage call; if creation throws, the
	 * stack trace is printed and tiffWriter stays null.
	 */
	ImagerCtrl(){
		TIFFImageWriterSpi spi = new TIFFImageWriterSpi();
		try{
			tiffWriter = spi.createWriterInstance();
			tiffParams = tiffWriter.getDefaultWriteParam();
			tiffParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			tiffParams.setCompressionType("LZW");
			tiffParams.setCompressionQuality(1);  // Highest quality
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The no-argument constructor leaves window null, but cmdSend, the capture methods and
	 * writeImage all call window methods.
	 */
	ImagerCtrl(WindowController window){
		this();
		this.window = window;
	}

	/**
	 * Uses a timeout of 4 and no callbacks.
	 */
	boolean connect(String ip, int port){
		return connect(ip, port, 4, null, null, null);
	}

	boolean connect(String ip, int port, Runnable frameRunnable, Runnable scriptRunnable, Runnable debugRunnable){
		return connect(ip, port, 4, frameRunnable, scriptRunnable, debugRunnable);
	}

	boolean connect(String ip, int port, int timeout, Runnable frameRunnable, Runnable scriptRunnable, Runnable debugRunnable){
		System.out.println("Connecting to: "+ip + ":" + port);
		// A blank or whitespace-only ip returns false without calling Network.init; otherwise the
		// result is true only when Network.init returns a connection.
		if(!ip.trim().isEmpty()){
			try{
				connection = Network.init(ip, port, timeout, frameRunnable, scriptRunnable, debugRunnable);
				return connection != null;
			} catch(IOException e){
				System.err.println("Could not connect to "+ip + ":" + port);
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	void cancel(){
		// Sets a static field, so the flag is on the Network class, not just on this connection.
		Network.cancel = true;
	}

	boolean disconnect(){
		// Clears connection whatever close returns, so later commands return false or null until
		// connect is called again.
		if(connection == null) return false;
		boolean closedGracefully = connection.close();
		connection = null;
		return closedGracefully;
		//TODO Hw shutdown
	}

	boolean sendConfig(){
		return false;
		//TODO
	}

	Config readConfig(){
		return null;
		//TODO
	}

	boolean addPreset(){
		return false;
		//TODO
	}

	Config loadPreset(){
		return null;
		//TODO
	}

	boolean setOutputDir(){
		return false;
		//TODO
	}

	public  boolean cmd(String line){
		// Lowercases the whole line. "setup; state" becomes "setup" and "hps state", because only
		// commands after the first get "hps " added. &= does not short-circuit, so every command
		// runs even after one fails.
		line = line.toLowerCase().trim();
		if(line.length() == 0) return false;
		boolean success = true;
		// Split the line into commands (command0; command1; command2; ...)
		String[] commands = line.split(";");
		// Add the "hps" to every command except the first one (in case the user has omitted it)
		for(int i = 1; i < commands.length; i++){
			if(!commands[i].trim().startsWith("hps ")) commands[i] = "hps " + commands[i].trim();
		}
		// Run the commands
		for(String cmd : commands){
			System.out.println(cmd);
			success &= cmd(cmd.trim().split(" "));
		}
		return success;
	}

	public  boolean cmd(String[] words){
		// "frame" falls through to the capture case. For "test", a missing or non-numeric count
		// keeps 256, and an exception from cmdTest falls through to default and returns false.
		// "sweep" needs seven words, and fewer make cmdSweep throw.
		switch(words[0].toLowerCase()){
			case "hps": return cmdSend(words, true) != null;
			case "setup": return cmdSetup();
			case "state": return cmdState();
			case "frame":
			case "capture": return cmdCapture();
			case "start": return cmdStart();
			case "stop": return cmdStop();
			case "reset": return cmdReset();
			case "sweep": return cmdSweep(words);
			case "test":
				int num = 256;
				if (words.length >= 2){
					try {
						num = Integer.parseInt(words[1]);
					} catch (Exception e){}
				}
				try {
					return connection.cmdTest(num);
				} catch (Exception e){
					e.printStackTrace();
				}
			default: return false;
		}
	}

	/**
	 * Send a command through the HPS.
	 * The first word (e.g. "hps") is dropped and the remaining words are sent.
	 * The command will be sent, but not necessarily execute.
	 * @param command Command to send through HPS
	 * @param getReply Whether to wait for a reply or not
	 * @return The reply. If getReply is false, the string will be empty. If null, the command failed.
	 */
	public String cmdSend(String command, boolean getReply){
		return cmdSend(command.split(" "), getReply);
	}

	/**
	 * Protocol: send the joined words, read one status line, always answer "OK", then, if a reply
	 * is wanted, collect whatever arrives. Word 0 is dropped, so ["hps","exp_rows","40"] sends
	 * "exp_rows 40", and a single word sends "".
	 */
	public String cmdSend(String[] command, boolean getReply){
		if(connection == null) return null;

		String word = "";
		String reply = "";
		String msg = "";
		int i;
		for (i = 1 ; i < command.length-1; i++){
			msg = msg + command[i] + " ";
		}

		// After the loop i is length-1 when there are at least two words, so the last word is
		// added without a trailing space.
		if (i < command.length) {
			msg = msg + command[command.length-1];
		}
		int n = 0;

		boolean sent;
		connection.net_lock.lock();
		try{
			connection.send(msg);
			String status = connection.readLine();
			if(status == null){
				System.out.println("Got no response...");
				return null;
			}
			// Only a status starting with "1: ACCEPTED" counts as success; "OK" is still sent
			// before a rejection returns null.
			sent = status.startsWith("1: ACCEPTED");
			connection.send("OK");

			// If command not accepted or we're not interested in recieving output
			if(!sent) return null;
			if(!getReply) return "";

			// If we expect output, but there is none (timeout)
			n = connection.waitUntilAvailable(100);
			// A zero count from waitUntilAvailable means no output arrived in time; that is
			// returned as an empty reply, not as a failure.
			if(n == 0) return "";    // Nothing to show, but no error => return ""

			// word starts as "", so the first pass adds nothing; reading stops when
			// readNonBlocking returns null.
			while (word != null){
				reply += word;
				word = connection.readNonBlocking();
			}
			window.logprintln(reply);
		}
		finally{
			connection.net_lock.unlock();
		}
		// sent is true here because rejections already returned, so reply is returned.
		return sent ? reply : null;
	}

	//TODO validate after success
	public boolean cmdSetup(){
		// Send configuration from window controller to socket
		if(connection == null) return false;
		return connection.cmdSetup();
	}

	public boolean cmdState(){
		if(connection == null) return false;
		return connection.cmdState();
		// TODO
	}

	public boolean cmdFrame(byte[] buf){
		if(connection == null) return false;
		// Passing null reads into the shared curFrame buffer.
		return connection.cmdFrame(buf == null ? curFrame : buf);
	}

	/**
	 * Averages 16 trigger/read cycles into new dark frames; integer division truncates, so pixel
	 * sums of 16..31 give 1. The NSF frame is decoded with inversion and the DDS frame without it.
	 * The lock is held for the whole loop so the stream thread cannot take the buffers between a
	 * trigger and its two reads.
	 */
	public boolean cmdCaptureBlack(){
		int firstFrame = 0;
		int lastFrame = 16;
		if(connection == null) return false;
		connection.net_lock.lock();
		try{
			int[][] frame = new int[256][336];
			int[][] frame_dds = new int[256][336];
			for(int i = firstFrame; i < lastFrame; i++){
				// Trigger a frame
				cmdSend("hps frame".split(" "), false);

				// Get the real frame
				byte[] data_nsf = new byte[2*256*336];
				cmdFrame(data_nsf);
				ImageMath.add(frame, bytes2Frame(data_nsf));

				// Get the DDS frame
				byte[] data_dds = new byte[2*256*336];
				cmdFrame(data_dds);
				ImageMath.add(frame_dds, bytes2Frame(data_dds, false));
			}
			ImageMath.divide(frame, lastFrame - firstFrame);
			ImageMath.divide(frame_dds, lastFrame - firstFrame);
			// The fields are replaced only after every frame has been read, so an exception leaves
			// the previous dark frames in place.
			blackframe = frame;
			blackframe_dds = frame_dds;
			System.out.println("Dark frame captured");
			return true;
		} catch(Exception e){
			e.printStackTrace();
			window.logprintln("Failed to receive frame from device");
			return false;
		} finally {
			connection.net_lock.unlock();
		}
	}

	public boolean cmdCapture(){
		if(connection == null) return false;
		boolean written = true;
		connection.net_lock.lock();
		try{
			// An image name such as "run1" gives prefixes like "run1_", so files end in
			// "run1_frame.tiff".
			String imageName = window.getImageName();
			if(imageName.length() > 0) imageName = imageName + "_";

			// Trigger a frame
			cmdSend("hps frame".split(" "), false);

			// Get frames from the device
			byte[] data_nsf = new byte[2*256*336];
			byte[] data_dds = new byte[2*256*336];
			try{
				// The NSF buffer must be read before the DDS buffer, because each trigger yields
				// the two in that order.
				cmdFrame(data_nsf);
				window.frames.add(data_nsf);

				cmdFrame(data_dds);
				window.frames_dds.add(data_dds);
			} catch(Exception e){
				e.printStackTrace();
				window.logprintln("Failed to receive frame from device");
				return false;
			}

			// Generate images
			if(window.subDDS_checked()){
				// sub.tiff holds the frame minus the DDS frame, clamped at 0.
				written &= writeImage(imageName + "sub.tiff", data_nsf, data_dds); // Subtract DDS
				window.frameUpdate(window.frame_graphics(), window.frames, window.frames_dds);
			} else {
				window.frameUpdate(window.frame_graphics(), window.frames);
			}
			if(window.subBlack_checked()){
				int[][] sub_black = bytes2Frame(data_nsf, true);
				for(int y = 0; y < 256; y++){
					for(int x = 0; x < 336; x++){
						sub_black[y][x] -= (short) blackframe_dds[y][x];
					}
				}
				written &= writeImage(imageName + "black.tiff", sub_black, null); // Subtract captured dark frame
			}
			// &= keeps going after a failed write, so every file is attempted. Each writeImage
			// call also sends five settings queries inside this lock.
			written &= writeImage(imageName + "frame.tiff", data_nsf);
			written &= writeImage(imageName + "dds.tiff", data_dds);

			// Always update DDS area
			window.frameUpdate(window.dds_graphics(), window.frames_dds);
		} finally {
			connection.net_lock.unlock();
		}
		return written;
	}

	public boolean cmdStart(){
		if(connection == null) return false;
		// Each call starts another stream thread, and all of them end when tmpstream is cleared.
		connection.cmdStart();
		tmpstream = true;
		(new Thread(() -> stream())).start();
		return false;
	}

	public boolean cmdStop(){
		if(connection != null){
			connection.cmdStop();
		}
		// The flag is cleared even with no connection; a running stream loop exits at its next
		// check, after its current sleep.
		tmpstream = false;
		return false;
	}

	public boolean cmdReset(){
		if(connection == null) return false;
		return connection.cmdReset();
	}

	public boolean cmdTest(int iterations){
		if(connection == null) return false;
		try{
			return connection.cmdTest(iterations);
		} catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}

	String getHelp(){
		return String.join("\n",
				"Type 'help' for help.\n",
				"hps - send command to SoC(HPS)",
				"setup - send configuration to FPGA",
				"state - get current configuration from FPGA",
				"frame - capture a single frame",
				"start - start streaming frames",
				"stop - stop streaming frames",
				"reset - reset device",
				"test - perform transfer test",
				"sweep <from> <to> <step> <skip> <avgCount> <folder>" // Exposure sweep
				);
	}

	/**
	 * Takes the low 6 bits of the high byte and all 8 bits of the low byte, giving a 14-bit value
	 * (0..16383). It can flip bit 13, then scales the value by 4. Example: high 0x12 and low 0x34
	 * give 0x1234 = 4660 and then 18640; with INVERT the value becomes 0x3234 = 12852 and then
	 * 51408.
	 */
	public static int bytes2pixel(byte high, byte low, boolean INVERT){
		int pixel = (high << 8) & 0x3f00 | (low & 0x00ff);
		if(INVERT) pixel ^= 0x2000; // Invert the top bit of the 14-bit value
		pixel <<= 2;
		pixel &= 0xffff; // Keep 16 bits
		return pixel;
	}

	public static int[][] bytes2Frame(byte[] bytes){
		return bytes2Frame(bytes, true);
	}

	/**
	 * Pixels are little-endian byte pairs in row-major order: pixel (y, x) reads bytes 2*(y*336+x)
	 * and the byte after it, so (1, 0) uses bytes 672 and 673. The array needs at least 172032
	 * bytes.
	 */
	public static int[][] bytes2Frame(byte[] bytes, boolean INVERT){
		int count = 0;
		int[][] frame = new int[256][336];
		for(int y = 0; y < 256; y++){
			for(int x = 0; x < 336; x++){
				frame[y][x] = bytes2pixel(bytes[count + 1], bytes[count], INVERT);
				count += 2;
			}
		}
		return frame;
	}

	public boolean writeImage(String filename, byte[] bytes){
		return writeImage(filename, bytes, null);
	}

	/**
	 * As in cmdCaptureBlack, the frame is decoded inverted and the DDS frame is not.
	 */
	public boolean writeImage(String filename, byte[] bytes, byte[] dds){
		int[][] frame = bytes2Frame(bytes, true);
		int[][] sub_dds = null;
		if(dds != null) sub_dds = bytes2Frame(dds, false);
		return writeImage(filename, frame, sub_dds);
	}

	/**
	 * Queries five device settings, each a separate exchange, so the path and name reflect the
	 * current device state.
	 */
	public boolean writeImage(String filename, int[][] frame, int[][] sub){
		return writeImage(filename, frame, sub, "output/",
				cmdSend("hps use_nsf", true),
				cmdSend("hps use_psf", true),
				cmdSend("hps t_col", true).trim(),
				cmdSend("hps exp_rows", true).trim(),
				cmdSend("hps time_mult", true).trim()
				);
	}





	/**
	 * Write a frame to an image file.
	 * @param filename Name of the file
	 * @param frame Frame to write to file
	 * @return Whether the file was written
	 */
	public boolean writeImage(String filename, int[][] frame, int[][] sub, String basedir, String nsf, String pseudo, String tcol, String rows, String exp){
		boolean success = false;
		String dir = basedir;
		// Chooses the directory from the first character of each setting: with basedir "output/",
		// nsf "1" and pseudo "0", the directory is "output/nsf/ali/". An empty reply selects
		// "ali/".
		if(nsf.length() > 0 && nsf.charAt(0) == '1') dir += "nsf/";
		else dir += "ali/";
		if(pseudo.length() > 0 && pseudo.charAt(0) == '1') dir += "psf/";
		else dir += "ali/";
		// Compute the exposure multiplier
		int mul = 0;
		try{
			// exp "3" gives mul 8 and a name such as "8x_<tcol>_<rows>_frame.tiff"; a non-integer
			// exp leaves mul at 0.
			mul = 1 << Integer.parseInt(exp);
		} catch(Exception e){}

		// Format the output filename
		filename = mul + "x_" + tcol + "_" + rows + "_" + filename;
		try{
			File file = new File(dir + filename);
			// Creates the directory tree before writing; dir always ends in a subfolder, so
			// getParent is not null.
			Files.createDirectories(new File(file.getParent()).toPath());
			BufferedImage image = new BufferedImage(336, 256, BufferedImage.TYPE_USHORT_GRAY);
			WritableRaster raster = image.getRaster();
			int value;
			for(int y = 0; y < 256; y++){
				for(int x = 0; x < 336; x++){
					value = frame[y][x];
					if(sub != null){
						value -= (short) sub[y][x];
						if(value < 0) value = 0;
					}
					// Rows are flipped, so frame row 0 becomes the bottom row of the image.
					raster.setSample(x, 255-y, 0, value);
				}
			}
			// Write the image to file
			try(ImageOutputStream output = ImageIO.createImageOutputStream(file)){
				// tiffWriter is a single shared instance whose output is set and then cleared, so
				// writes must not overlap.
				tiffWriter.setOutput(output);
				tiffWriter.write(null, new IIOImage(image, null, null), tiffParams);
				tiffWriter.setOutput(null);
			}
			success = true;
			window.logprint("Frame written to file " + file.getPath() + "\n");
		} catch(IOException e){
			e.printStackTrace();
		}
		if(!success) window.logprint("Failed to write " + dir + filename + "...\n");
		return success;
	}

	/**
	 * "sweep 10 100 10 2 4 run" sweeps exposures 10, 20, ... 100, discards 2 frame pairs per step,
	 * averages 4 and uses folder "run/". A bad number throws NumberFormatException to the caller.
	 */
	public boolean cmdSweep(String[] input){
		int from = Integer.parseInt(input[1]);
		int to   = Integer.parseInt(input[2]);
		int step = Integer.parseInt(input[3]);
		int skip = Integer.parseInt(input[4]);
		int avg  = Integer.parseInt(input[5]);
		String folder = input[6].trim();
		if(!folder.endsWith("/")) folder = folder + "/";
		expSweep(from, to, step, skip, avg, folder);
		return true;
	}

	public void expSweep(int from, int to, int step, int skip, int avg, String folder){
		byte[] c;
		byte[] data_nsf;
		byte[] data_dds;
		int[][] f;
		int[][] f_dds;
		ArrayList<String> data_out = new ArrayList<>();
		String nsfFolder = "output/" + folder + "/";
		// The settings are read once, before the lock is taken, and reused for every file name;
		// the exposure goes into the name as the rows field.
		String use_nsf =  cmdSend("hps use_nsf", true);
		String use_psf =  cmdSend("hps use_psf", true);
		String t_col = cmdSend("hps t_col", true).trim();
		String multi = cmdSend("hps time_mult", true).trim();
		System.out.println("Sweeping exposure from " + from + " to " + to + " with step " + step);
		System.out.println("Skipping " + skip + " frames/step with average of " + avg);
		connection.net_lock.lock();
		try {

			// step must be positive or the loop never ends; from 10 to 35 with step 10 visits 10,
			// 20 and 30.
			for(int exp = from; exp <= to; exp += step){
				cmdSend(("hps exp_rows " + exp).split(" "), false);
				// Capture and discard frames
				for(int i = 0; i < skip; i++){
					cmdSend("hps frame".split(" "), false);
					c = new byte[2*256*336];
					// Each trigger yields two buffers, so both are read and thrown away to keep
					// later reads paired with their trigger.
					cmdFrame(c);
					cmdFrame(c);
				}

				// Compute average
				f = new int[256][336];
				f_dds = new int[256][336]; // dds frame average
				for(int i = 0; i < avg; i++){
					// Trigger a frame
					cmdSend("hps frame".split(" "), false);

					// Get frames from the device
					data_nsf = new byte[2*256*336];
					cmdFrame(data_nsf);
					ImageMath.add(f, bytes2Frame(data_nsf));

					// Get the DDS frame
					data_dds = new byte[2*256*336];
					cmdFrame(data_dds);
					ImageMath.add(f_dds, bytes2Frame(data_dds));
				}
				// An avg of 0 makes divide throw ArithmeticException, which the catch reports as a
				// receive failure.
				ImageMath.divide(f, avg);
				ImageMath.divide(f_dds, avg);

				// Generate images
				String range = Integer.toString(exp);
				writeImage("sweep_frame.tiff", f,     null, nsfFolder, use_nsf, use_psf, t_col, range, multi);
				writeImage("sweep_dds.tiff",   f_dds, null, nsfFolder, use_nsf, use_psf, t_col, range, multi);

				// Write average
				double out_avg = ImageMath.average(f, 10, 10);
				data_out.add(String.format("%d\t%f\n", exp, out_avg));
			}

			for(String msg : data_out){
				window.logprint(msg);
			}

		} catch(Exception e){
			e.printStackTrace();
			window.logprintln("Failed to receive frame from device");
			return;
		} finally {
			connection.net_lock.unlock();
		}

	}

	public void stream(){
		// Runs on the thread started by cmdStart until cmdStop clears tmpstream or the application
		// stops.
		while(tmpstream && !Main.exiting){
			if(window != null){
				// Acquire mutex
				connection.net_lock.lock();
				try {
					// Trigger a frame
					cmdSend("hps frame".split(" "), false);

					// Get frames from the device
					byte[] data_nsf = new byte[2*256*336];
					// Only buffers that cmdFrame reports as received are appended for display.
					if (cmdFrame(data_nsf)) window.frames.add(data_nsf);

					byte[] data_dds = new byte[2*256*336];
					if (cmdFrame(data_dds)) {
						window.frames_dds.add(data_dds);
					}

				} catch(Exception e){
					e.printStackTrace();
					// After an exception, continue skips the UI update and the sleep and goes
					// straight to the next trigger.
					continue;
				} finally {                 // Ensure mutex is unlocked
					connection.net_lock.unlock();
				}

				// The lock is released before the UI update and the sleep, so commands can run
				// between frames. The UI update is scheduled on the JavaFX thread.
				Platform.runLater(() -> window.performFrameUpdates());
				try {
					Thread.sleep(window.getSleepTime());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
