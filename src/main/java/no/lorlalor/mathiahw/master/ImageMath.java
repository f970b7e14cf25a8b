/*
 * Element-wise helpers for images stored as int[row][column]. add and divide change their first
 * array in place, so callers can sum several frames into one array and then divide by the count to
 * get an average. Each average method returns the mean of the pixels that lie outside an 8-pixel
 * border, over the whole image or over a window centred on it.
 */
package no.lorlalor.mathiahw.master;

public class ImageMath {
	public static void add(int[][] base, int[][] adder){
		for(int i = 0; i < base.length; i++){
			for(int k = 0; k < base[i].length; k++){
				base[i][k] += adder[i][k];
			}
		}
	}

	public static void divide(int[][] img, int divisor){
		for(int i = 0; i < img.length; i++){
			for(int k = 0; k < img[i].length; k++){
				img[i][k] /= divisor;
			}
		}
	}

	/**
	 * Mean of the inner region. If no pixel is counted, for example on an empty array, numpixels
	 * stays 0 and the result is 0.0/0, which is NaN.
	 */
	public static double average(int[][] img){
		int numpixels = 0;
		long sum = 0;
		for(int i = 0; i < img.length; i++){
			for(int k = 0; k < img[i].length; k++){
				// Skips an 8-pixel border: only columns 8..327 and rows 8..247 are summed.
				if(!(k < 8 || k >= 328 || i < 8 || i >= 248)){
					sum += img[i][k];
					numpixels++;
				} 
			}
		}

		return 1.0*sum / numpixels;

	}

	/**
	 * The window is centred on the array. For 256 rows and ysize 10, i runs 123..132; for 336
	 * columns and xsize 10, k runs 163..172. Window pixels that fall in the border are left out of
	 * the mean.
	 */
	public static double average(int[][] img, int xsize, int ysize){
		int numpixels = 0;
		long sum = 0;
		int stopi = img.length/2 - ysize/2 + ysize;
		for(int i = img.length/2 - ysize/2; i < stopi; i++){
			int stopk = img[i].length/2 - xsize/2 + xsize;
			for(int k = img[i].length/2 -  xsize/2; k < stopk; k++){
				if(!(k < 8 || k >= 328 || i < 8 || i >= 248)){
					sum += img[i][k];
					numpixels++;
				} 
			}
		}

		return 1.0*sum / numpixels;
	}
}
