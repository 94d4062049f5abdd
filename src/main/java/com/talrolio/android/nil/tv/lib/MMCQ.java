/*
 * Finds a picture's main colours. compute samples the pixels into a 32×32×32 histogram and starts
 * with one box around all counted colours. cutBoxes then splits the box that scores highest until
 * the wanted number of boxes exists, and the boxes come back sorted by pixel count as average
 * colours. Every VBox reads the one histogram array; shrink sets count and the tight bounds that
 * canCut and cut depend on.
 */
package com.talrolio.android.nil.tv.lib;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Colour quantiser by modified median cut. The picture's colours are counted in a 5-bit-per-channel
 * histogram, and the colour space is cut into boxes at the median of each box's longest side,
 * first by pixel count and then by count times volume, until maxColors boxes exist. Each box
 * gives its average colour.
 */
public class MMCQ {
	static final int SIGBITS = 5;
	/**
	 * Drops the 3 low bits of each 8-bit channel: 200 >> 3 = 25.
	 */
	static final int RSHIFT = 8 - SIGBITS;
	/**
	 * 32 cells per channel, so the histogram has 32768 cells.
	 */
	static final int SIDE = 1 << SIGBITS;
	/** Every SAMPLE_STEP-th pixel of a row is counted. */
	static final int SAMPLE_STEP = 10;
	/** Share of the boxes cut by pixel count before cutting by count times volume. */
	static final double FRACT_BY_POPULATION = 0.75;

	/**
	 * Returns up to maxColors colours as {red, green, blue}, the colour covering the most pixels
	 * first. Pixels with alpha under 125 are left out; a picture with none left gives an empty list.
	 * A recycled bitmap cannot be read and throws IOException.
	 */
	public static List<int[]> compute(Bitmap image, int maxColors) throws IOException {
		if (image == null || image.isRecycled()) {
			throw new IOException("bitmap cannot be read");
		}
		int[] histo = new int[SIDE * SIDE * SIDE];
		int w = image.getWidth();
		int h = image.getHeight();
		int[] row = new int[w];
		int total = 0;
		for (int y = 0; y < h; y++) {
			image.getPixels(row, 0, w, 0, y, w, 1);
			// The start column shifts with the row, so rows sample different columns: row 0 uses x
			// 0, 10, 20… and row 3 uses x 3, 13, 23….
			for (int x = (y % SAMPLE_STEP); x < w; x += SAMPLE_STEP) {
				int c = row[x];
				if (Color.alpha(c) < 125) {
					continue;
				}
				histo[index(Color.red(c) >> RSHIFT, Color.green(c) >> RSHIFT, Color.blue(c) >> RSHIFT)]++;
				total++;
			}
		}
		List<int[]> result = new ArrayList<int[]>();
		// A maxColors of 0 or less also gives the empty list.
		if (total == 0 || maxColors < 1) {
			return result;
		}

		List<VBox> boxes = new ArrayList<VBox>();
		VBox first = new VBox(0, SIDE - 1, 0, SIDE - 1, 0, SIDE - 1, histo);
		// The first box must be shrunk before any cut, since canCut and cut need its count and
		// tight bounds.
		first.shrink();
		boxes.add(first);
		// For maxColors 8, the first pass cuts up to ceil(6.0) = 6 boxes and the second up to 8;
		// for 5, the first pass cuts to ceil(3.75) = 4.
		cutBoxes(boxes, (int) Math.ceil(FRACT_BY_POPULATION * maxColors), false);
		cutBoxes(boxes, maxColors, true);

		Collections.sort(boxes, new Comparator<VBox>() {
			@Override
			public int compare(VBox a, VBox b) {
				// Sorts from most pixels to fewest.
				return b.count < a.count ? -1 : (b.count == a.count ? 0 : 1);
			}
		});
		for (VBox box : boxes) {
			result.add(box.average());
		}
		return result;
	}

	static int index(int r, int g, int b) {
		// r=1, g=2, b=3 gives 1024 + 64 + 3 = 1091.
		return (r << (2 * SIGBITS)) + (g << SIGBITS) + b;
	}

	/**
	 * Cuts the biggest box (by count, or by count times volume) until target boxes exist or no
	 * box can be cut.
	 */
	static void cutBoxes(List<VBox> boxes, int target, boolean byVolume) {
		while (boxes.size() < target) {
			VBox best = null;
			// Starting at -1 lets any cuttable box win. Among equal scores the earliest in the
			// list is kept.
			long bestScore = -1;
			for (VBox box : boxes) {
				if (!box.canCut()) {
					continue;
				}
				// long, because volume can reach 32768 and is multiplied by a pixel count.
				long score = byVolume ? (long) box.count * box.volume() : box.count;
				if (score > bestScore) {
					bestScore = score;
					best = box;
				}
			}
			// When no box can be cut, fewer than target boxes are returned.
			if (best == null) {
				return;
			}
			boxes.remove(best);
			VBox[] halves = best.cut();
			boxes.add(halves[0]);
			boxes.add(halves[1]);
		}
	}

	/**
	 * A box of the quantised colour space, bounds inclusive, kept tight around its pixels.
	 */
	static class VBox {
		int r1, r2, g1, g2, b1, b2;
		int count;
		int[] histo;

		VBox(int r1, int r2, int g1, int g2, int b1, int b2, int[] histo) {
			this.r1 = r1;
			this.r2 = r2;
			this.g1 = g1;
			this.g2 = g2;
			this.b1 = b1;
			this.b2 = b2;
			this.histo = histo;
		}

		int volume() {
			return (r2 - r1 + 1) * (g2 - g1 + 1) * (b2 - b1 + 1);
		}

		boolean canCut() {
			// A box needs more than one pixel and more than one cell along some axis.
			return count > 1 && (r2 > r1 || g2 > g1 || b2 > b1);
		}

		/** Counts the pixels and pulls the bounds in to the cells that hold any. */
		void shrink() {
			// These start past the ends of the range, so the first cell with pixels sets every
			// bound.
			int nr1 = SIDE, nr2 = -1, ng1 = SIDE, ng2 = -1, nb1 = SIDE, nb2 = -1;
			count = 0;
			for (int r = r1; r <= r2; r++) {
				for (int g = g1; g <= g2; g++) {
					for (int b = b1; b <= b2; b++) {
						int n = histo[index(r, g, b)];
						if (n == 0) {
							continue;
						}
						count += n;
						nr1 = Math.min(nr1, r);
						nr2 = Math.max(nr2, r);
						ng1 = Math.min(ng1, g);
						ng2 = Math.max(ng2, g);
						nb1 = Math.min(nb1, b);
						nb2 = Math.max(nb2, b);
					}
				}
			}
			// A box with no pixels keeps its old bounds.
			if (count > 0) {
				r1 = nr1;
				r2 = nr2;
				g1 = ng1;
				g2 = ng2;
				b1 = nb1;
				b2 = nb2;
			}
		}

		/** Pixels in the slice at position p of the given axis (0 red, 1 green, 2 blue). */
		int sliceCount(int axis, int p) {
			int sum = 0;
			// The chosen axis is fixed at p while the other two span the whole box.
			int rs = axis == 0 ? p : r1, re = axis == 0 ? p : r2;
			int gs = axis == 1 ? p : g1, ge = axis == 1 ? p : g2;
			int bs = axis == 2 ? p : b1, be = axis == 2 ? p : b2;
			for (int r = rs; r <= re; r++) {
				for (int g = gs; g <= ge; g++) {
					for (int b = bs; b <= be; b++) {
						sum += histo[index(r, g, b)];
					}
				}
			}
			return sum;
		}

		/**
		 * Cuts across the longest side after the first slice where half of the pixels are
		 * reached. The box is tight, so both halves hold pixels.
		 */
		VBox[] cut() {
			int rw = r2 - r1, gw = g2 - g1, bw = b2 - b1;
			int axis;
			int lo, hi;
			// On equal lengths, red wins over green and green over blue.
			if (rw >= gw && rw >= bw) {
				axis = 0;
				lo = r1;
				hi = r2;
			} else if (gw >= bw) {
				axis = 1;
				lo = g1;
				hi = g2;
			} else {
				axis = 2;
				lo = b1;
				hi = b2;
			}
			// Example: red 4..7 with slice counts 1, 1, 5, 3 and count 10. The sums run 1, 2, 7;
			// 7*2 >= 10 at p=6, so a gets 4..6 and b gets 7. Since p stays below hi, a never takes
			// the whole side.
			int cut = hi - 1;
			int sum = 0;
			for (int p = lo; p < hi; p++) {
				sum += sliceCount(axis, p);
				// Doubling the sum avoids halving count, so an odd count such as 7 needs a sum of
				// 4.
				if (sum * 2 >= count) {
					cut = p;
					break;
				}
			}
			VBox a = new VBox(r1, r2, g1, g2, b1, b2, histo);
			VBox b = new VBox(r1, r2, g1, g2, b1, b2, histo);
			if (axis == 0) {
				a.r2 = cut;
				b.r1 = cut + 1;
			} else if (axis == 1) {
				a.g2 = cut;
				b.g1 = cut + 1;
			} else {
				a.b2 = cut;
				b.b1 = cut + 1;
			}
			a.shrink();
			b.shrink();
			return new VBox[] { a, b };
		}

		/** The pixel-weighted mean colour, taking each cell at its centre. */
		int[] average() {
			long rs = 0, gs = 0, bs = 0;
			// mult is 8 and each cell's centre adds 4, so cell 25 stands for 204.
			int mult = 1 << RSHIFT;
			for (int r = r1; r <= r2; r++) {
				for (int g = g1; g <= g2; g++) {
					for (int b = b1; b <= b2; b++) {
						int n = histo[index(r, g, b)];
						rs += (long) n * (r * mult + mult / 2);
						gs += (long) n * (g * mult + mult / 2);
						bs += (long) n * (b * mult + mult / 2);
					}
				}
			}
			// With no pixels, the box's geometric centre is returned: r 0..31 gives (0+31+1)*8/2 =
			// 128.
			if (count == 0) {
				return new int[] { (r1 + r2 + 1) * mult / 2, (g1 + g2 + 1) * mult / 2, (b1 + b2 + 1) * mult / 2 };
			}
			// Integer division rounds the averages down.
			return new int[] { (int) (rs / count), (int) (gs / count), (int) (bs / count) };
		}
	}
}
