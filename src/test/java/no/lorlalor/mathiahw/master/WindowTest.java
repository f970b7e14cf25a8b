/*
 * End-to-end JUnit 5 tests that drive the real window. Before any test, a separate Java process is
 * started to serve the board protocol on a free port; JavaFX is started, Window.fxml is loaded and
 * the controller connects to that port. Tests then change controls on the FX thread through fx(),
 * type commands through type(), and check the log text, files under output/ and canvas pixels.
 * Every test shares the one process and connection, and a reset before each test returns the board
 * to its defaults, so the tests do not depend on each other's order.
 */
package no.lorlalor.mathiahw.master;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.image.PixelReader;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;

/**
 * Runs the jobs as a user would, through the window loaded from Window.fxml, against the board
 * stand-in (stubs/BoardStandIn.java) on a free port of this machine.
 */
class WindowTest {
	static Process board;
	static WindowController window;
	/**
	 * The timestamp puts this run's names into output file names, so they differ from earlier runs
	 * and can be found among open descriptors.
	 */
	static final String tag = "t" + System.currentTimeMillis();

	@BeforeAll
	static void connect() throws Exception {
		// Runs the single-file source with this JDK's own java launcher; "0" asks for a free port,
		// and the basedir system property must be set.
		board = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				Paths.get(System.getProperty("basedir"), "stubs", "BoardStandIn.java").toString(), "0").start();
		// The first line ends in the port number, for example "listening on port 45123" becomes
		// "45123"; any other digit in that line would be joined onto it.
		String port = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine().replaceAll("\\D", "");
		// Platform.startup may be called only once per JVM, so it lives in @BeforeAll.
		Platform.startup(() -> {});
		window = fx(() -> {
			FXMLLoader loader = new FXMLLoader(Main.class.getResource("Window.fxml"));
			loader.load();
			return loader.getController();
		});
		fx(() -> { window.address.setText("127.0.0.1"); window.port.setText(port); window.connect(); return null; });
		// connect returns before the connection exists, so the test polls the log.
		waitFor(() -> log().contains("Connected to 127.0.0.1"));
	}

	@AfterAll
	static void stopBoard(){
		board.destroy();
	}

	@BeforeEach
	void reset(){
		type("reset");
	}

	/**
	 * Runs the task on the FX thread and waits up to 20 s; a timeout or a thrown exception becomes
	 * a RuntimeException, which fails the test.
	 */
	static <T> T fx(Callable<T> task){
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		try{
			return future.get(20, TimeUnit.SECONDS);
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart (about 10 s), then asserts once more.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static String log(){
		return fx(() -> window.log.getText());
	}

	/** Types a line into the command field, presses Enter and returns what that added to the log. */
	static String type(String line){
		int before = log().length();
		fx(() -> { window.command.setText(line); window.command.fireEvent(new ActionEvent()); return null; });
		// Log lines posted with runLater during the command sit in the FX queue ahead of this
		// log() call, so the substring includes all of them.
		return log().substring(before);
	}

	@Test
	void connectSetAndReadBack() throws Exception {
		assertTrue(type("hps exp_rows 120").endsWith("Succeeded\n"));
		assertTrue(type("hps exp_rows").contains("120\n"));
		assertTrue(type("help").contains("sweep <from> <to>"));
		// A blank address cannot connect, and the failure line carries the blank address.
		fx(() -> { window.address.setText(" "); window.connect(); return null; });
		waitFor(() -> log().contains("Could not connect to  :"));
	}

	@Test
	void captureWritesFramesFollowingSettings() throws Exception {
		// An ImagerCtrl that has not connected is expected to fail capture.
		assertFalse(new ImagerCtrl(window).cmd("capture"));
		type("hps exp_rows 40; time_mult 1");
		fx(() -> { window.imageName.setText(tag); window.subDDS.setSelected(true); return null; });
		assertTrue(type("frame").endsWith("Succeeded\n"));
		fx(() -> { window.subDDS.setSelected(false); return null; });
		// The 40 in the name is the exp_rows value set above.
		String name = "output/nsf/ali/2x_2_40_" + tag + "_";
		// /proc/self/fd lists this process's open descriptors (Linux only); no file with the tag
		// may still be open once the frame command returns.
		for(File fd : new File("/proc/self/fd").listFiles()){
			assertFalse(fd.getCanonicalPath().contains(tag), "left open: " + fd);
		}
		BufferedImage frame = ImageIO.read(new File(name + "frame.tiff"));
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, frame.getType());
		assertEquals(336, frame.getWidth());
		assertEquals(256, frame.getHeight());
		assertTrue(new File(name + "dds.tiff").exists());
		// Frame row 10 is image row 245; the stand-in adds exp_rows * 2^time_mult * (336 + x) / 336
		// to its dark level 500 + (x + y) % 64.
		int signal = 40 * 2 * (336 + 100) / 336;
		assertEquals((500 + 110 % 64 + signal) << 2, frame.getRaster().getSample(100, 245, 0));
		// With the dark level removed, only 103 << 2 = 412 remains.
		assertEquals(signal << 2, ImageIO.read(new File(name + "sub.tiff")).getRaster().getSample(100, 245, 0));
		PixelReader shown = fx(() -> window.frameCanvas.snapshot(null, null)).getPixelReader();
		// The signal grows with x, so the left and right ends of the drawn row differ.
		assertNotEquals(shown.getArgb(0, 128), shown.getArgb(335, 128));
	}

	@Test
	void darkFrameIsSubtracted() throws Exception {
		type("hps exp_rows 30");
		fx(() -> { window.imageName.setText(tag + "b"); window.subBlack.setSelected(true); window.captureBlack(); return null; });
		assertTrue(type("capture").endsWith("Succeeded\n"));
		fx(() -> { window.subBlack.setSelected(false); return null; });
		BufferedImage black = ImageIO.read(new File("output/nsf/ali/1x_2_30_" + tag + "b_black.tiff"));
		// 30*436/336 = 38, so the sample is 152, with no 500 dark level in it.
		assertEquals((30 * (336 + 100) / 336) << 2, black.getRaster().getSample(100, 245, 0));
	}

	@Test
	void streamsUntilStopped() throws Exception {
		fx(() -> { window.sleepTime.setText("10"); return null; });
		type("start");
		waitFor(() -> !window.frames_dds.isEmpty());
		// After the reset, exp_rows is still its default of 100, and reading it works while
		// streaming.
		assertTrue(type("hps exp_rows").contains("100\n"));
		Thread.sleep(300);
		// Drawing trims frames down to the newest entry, so the list stays short while streaming.
		assertTrue(window.frames.size() < 3);
		type("stop");
		Thread.sleep(300);
		window.frames.clear();
		Thread.sleep(300);
		// The list stays empty after stop, so no frames arrived in the 300 ms after it was
		// cleared.
		assertTrue(window.frames.isEmpty());
	}

	@Test
	void setupSendsWhatStateShows(){
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The state output is printed to System.out, so it is captured here with autoflush.
		System.setOut(new PrintStream(printed, true));
		try{
			type("hps exp_rows 200");
			assertTrue(type("setup").endsWith("Succeeded\n"));
			assertTrue(type("state").endsWith("Succeeded\n"));
		} finally{
			System.setOut(stdout);
		}
		// The state output holds 200 only because setup copied the setting into the configuration
		// that state reports.
		assertTrue(printed.toString().contains("exp_rows 200\n"));
	}

	@Test
	void resetRestoresDefaults(){
		type("hps exp_rows 77");
		assertTrue(type("reset").endsWith("Succeeded\n"));
		assertTrue(type("hps exp_rows").contains("100\n"));
	}

	@Test
	void transferTestChecksEveryByte() throws Exception {
		for(String line : new String[]{"test", "test 1000", "test abc"}) assertTrue(type(line).endsWith("Succeeded\n"), line);
		try(ServerSocket server = new ServerSocket(0)){
			new Thread(() -> {
				try(Socket client = server.accept()){
					BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream()));
					lines.readLine();
					client.getOutputStream().write("1: ACCEPTED\n".getBytes());
					lines.readLine();
					client.getOutputStream().write(new byte[256]); // all zeros: corrupted
				} catch(IOException e){}
			}).start();
			// The server accepts the request but sends 256 zero bytes; byte 1 is not 1, so cmdTest
			// must return false.
			assertFalse(Network.init("127.0.0.1", server.getLocalPort(), 4, null, null, null).cmdTest(256));
		}
	}

	@Test
	void commandListRunsEachCommand(){
		String added = type("hps exp_rows 50; t_col 3; hps t_col");
		// The "\n3\n" in the log is the readback of t_col within the same command list.
		assertTrue(added.contains("\n3\n") && added.endsWith("Succeeded\n"), added);
		assertTrue(type("hps exp_rows").contains("50\n"));
		assertTrue(type("hps nosuchsetting").endsWith("Failed\n"));
		assertTrue(type("bogus").endsWith("Failed\n"));
	}

	@Test
	void sweepWritesFilesAndRisingMeans(){
		// Each table row holds a whole number and a mean; steps 20, 40 and 60 give three rows, and
		// the means must rise.
		Matcher table = Pattern.compile("(\\d+)\t([\\d.]+)").matcher(type("sweep 20 60 20 1 2 " + tag));
		double last = 0;
		int steps = 0;
		for(; table.find(); steps++){
			assertTrue(Double.parseDouble(table.group(2)) > last);
			last = Double.parseDouble(table.group(2));
			String name = "output/" + tag + "/nsf/ali/1x_2_" + table.group(1) + "_sweep_";
			assertTrue(new File(name + "frame.tiff").exists() && new File(name + "dds.tiff").exists());
		}
		assertEquals(3, steps);
		// A sweep given only two numbers must fail.
		assertTrue(type("sweep 1 2").endsWith("Failed\n"));
	}
}
