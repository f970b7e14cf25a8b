/*
 * Controller for the window loaded from FXML: button and command-field handlers pass work to an
 * ImagerCtrl built with this controller and log each outcome in the text area. Connecting runs on
 * a background daemon thread, and every log write goes through Platform.runLater, so any thread
 * may log. Fetched frames wait in two synchronized lists; performFrameUpdates draws the newest of
 * each on its canvas, first subtracting the DDS frame from the main frame when subDDS is checked.
 * The getters expose the form's fields as trimmed text or parsed numbers.
 */
package no.lorlalor.mathiahw.master;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;

public class WindowController {
	@FXML TextField address, port, imageName, sleepTime, command;
	@FXML CheckBox subDDS, subBlack;
	@FXML Canvas frameCanvas, ddsCanvas;
	@FXML TextArea log;
	/**
	 * Frames fetched from the device, newest last; drawing a list drops all but its newest frame.
	 */
	final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
	/**
	 * DDS frames, kept by the same rule as frames; drawn on ddsCanvas, and subtracted from the
	 * main frame when subDDS is checked.
	 */
	final List<byte[]> frames_dds = Collections.synchronizedList(new ArrayList<>());
	final ImagerCtrl imager = new ImagerCtrl(this);

	@FXML void connect(){
		String ip = address.getText();
		String portText = port.getText().trim();
		logprintln("Connecting to " + ip + ":" + portText);
		// Off the FX thread, so Cancel can stop it.
		Thread thread = new Thread(() -> {
			boolean connected = false;
			try{
				// NumberFormatException from a bad port is an IllegalArgumentException, so it
				// lands in the empty catch: connected stays false and the failure is still logged.
				connected = imager.connect(ip, Integer.parseInt(portText));
			} catch(IllegalArgumentException e){}
			logprintln((connected ? "Connected to " : "Could not connect to ") + ip + ":" + portText);
		});
		// A daemon thread does not keep the JVM alive while a connect attempt is still retrying.
		thread.setDaemon(true);
		thread.start();
	}

	@FXML void cancel(){
		imager.cancel();
	}

	@FXML void disconnect(){
		logprintln(imager.disconnect() ? "Disconnected" : "No connection to close");
	}

	@FXML void runCommand(){
		String line = command.getText();
		command.clear();
		logprintln("> " + line);
		// "help" is answered here and never reaches imager, so it logs neither Succeeded nor
		// Failed.
		if(line.trim().equalsIgnoreCase("help")){
			logprintln(imager.getHelp());
			return;
		}
		boolean success = false;
		try{
			// Any exception counts as a failure; its stack trace goes to stderr.
			success = imager.cmd(line);
		} catch(Exception e){
			e.printStackTrace();
		}
		logprintln(success ? "Succeeded" : "Failed");
	}

	@FXML void captureBlack(){
		logprintln(imager.cmdCaptureBlack() ? "Dark frame captured" : "Could not capture dark frame");
	}

	void logprint(String text){
		// appendText must run on the FX thread; runLater makes logging safe from any thread and
		// keeps lines in call order.
		Platform.runLater(() -> log.appendText(text));
	}

	void logprintln(String text){
		logprint(text + "\n");
	}

	String getImageName(){
		return imageName.getText().trim();
	}

	boolean subDDS_checked(){
		return subDDS.isSelected();
	}

	boolean subBlack_checked(){
		return subBlack.isSelected();
	}

	long getSleepTime(){
		try{
			return Long.parseLong(sleepTime.getText().trim());
		} catch(NumberFormatException e){
			// An empty or non-numeric field gives 0.
			return 0;
		}
	}

	GraphicsContext frame_graphics(){
		return frameCanvas.getGraphicsContext2D();
	}

	GraphicsContext dds_graphics(){
		return ddsCanvas.getGraphicsContext2D();
	}

	void performFrameUpdates(){
		// The DDS canvas always shows the raw DDS frame.
		if(subDDS_checked()) frameUpdate(frame_graphics(), frames, frames_dds);
		else frameUpdate(frame_graphics(), frames);
		frameUpdate(dds_graphics(), frames_dds);
	}

	void frameUpdate(GraphicsContext g, List<byte[]> frames){
		frameUpdate(g, frames, null);
	}

	/**
	 * Draws the newest frame, less the newest DDS frame when one is given, in grey from its lowest
	 * to its highest value, rows flipped as writeImage writes them.
	 */
	void frameUpdate(GraphicsContext g, List<byte[]> frames, List<byte[]> frames_dds){
		byte[] bytes = newest(frames);
		byte[] dds = frames_dds == null ? null : newest(frames_dds);
		// Both lists are trimmed even when no main frame is available yet.
		if(bytes == null) return;
		int[][] frame = ImagerCtrl.bytes2Frame(bytes);
		int[][] sub = dds == null ? null : ImagerCtrl.bytes2Frame(dds, false);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for(int y = 0; y < 256; y++){
			for(int x = 0; x < 336; x++){
				// Clamped at 0 as writeImage does.
				if(sub != null) frame[y][x] = Math.max(0, frame[y][x] - (short) sub[y][x]);
				min = Math.min(min, frame[y][x]);
				max = Math.max(max, frame[y][x]);
			}
		}
		int[] argb = new int[256*336];
		for(int y = 0; y < 256; y++){
			for(int x = 0; x < 336; x++){
				// For example, with min 100 and max 300, a value of 200 gives 100*255/200 = 127.
				// On a flat frame max - min is 0, so Math.max makes the divisor 1 and every pixel
				// becomes 0.
				int grey = (frame[y][x] - min) * 255 / Math.max(1, max - min);
				// Frame row y goes to canvas row 255 - y, so frame row 0 is drawn at the bottom.
				argb[(255-y)*336 + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
			}
		}
		g.getPixelWriter().setPixels(0, 0, 336, 256, PixelFormat.getIntArgbInstance(), argb, 0, 336);
	}

	private static byte[] newest(List<byte[]> frames){
		// Locking the synchronized list itself keeps the trim and the read atomic against a thread
		// adding frames meanwhile.
		synchronized(frames){
			while(frames.size() > 1) frames.remove(0);
			return frames.isEmpty() ? null : frames.get(0);
		}
	}
}
