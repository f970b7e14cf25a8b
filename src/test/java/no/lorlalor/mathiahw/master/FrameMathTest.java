package no.lorlalor.mathiahw.master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Rules the captures and sweeps rest on whose faults the stand-in's frames would not show. */
class FrameMathTest {
	@Test
	void pixelKeepsFourteenBits(){
		// Both bytes at 0xFF give 0xFFFC; with true, the top bit is cleared too.
		assertEquals(0xFFFC, ImagerCtrl.bytes2pixel((byte) 0xFF, (byte) 0xFF, false));
		assertEquals(0x7FFC, ImagerCtrl.bytes2pixel((byte) 0xFF, (byte) 0xFF, true));
	}

	@Test
	void windowedAverageIsCentered(){
		int[][] img = new int[256][336];
		for(int i = 0; i < 256; i++){
			for(int k = 0; k < 336; k++){
				// The 10 by 10 patch is centred on row 128, column 168.
				img[i][k] = i >= 123 && i < 133 && k >= 163 && k < 173 ? 5 : 1;
			}
		}
		assertEquals(5.0, ImageMath.average(img, 10, 10));
	}
}
