/*
 * Shakes the drawing origin once per apply call: it first resets the Graphics translation to zero,
 * then offsets it according to mode. Modes 1 to 3 alternate vertically by 1, 3 or 5 pixels, and
 * modes 4 to 6 do the same horizontally. Modes 7 to 9 pick a random offset on even ticks and use
 * its mirror on odd ticks. tick counts the calls, which isAtRest reads.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ShakeEffect {
	private static Random random = new Random();
	private short tick;
	private short offsetX;
	private short offsetY;
	private byte mode;
	
	public ShakeEffect(final byte mode) {
		this.mode = mode;
	}
	
	public final void apply(final Graphics graphics) {
		// The reset keeps offsets from piling up across frames, since each call starts from the
		// origin.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		switch(this.mode) {
		case 1:
			if (this.tick % 2 == 0) {
				graphics.translate(0, -1);
			} else {
				graphics.translate(0, 1);
			}
			
			++this.tick;
			break;
		case 2:
			if (this.tick % 2 == 0) {
				graphics.translate(0, -3);
			} else {
				graphics.translate(0, 3);
	    		}

	    		++this.tick;
	    		break;
		case 3:
			if (this.tick % 2 == 0) {
				graphics.translate(0, -5);
			} else {
	    				graphics.translate(0, 5);
			}

	    		++this.tick;
	    		break;
		case 4:
			if (this.tick % 2 == 0) {
	    				graphics.translate(-1, 0);
			} else {
				graphics.translate(1, 0);
			}

	    		++this.tick;
	    		break;
		case 5:
			if (this.tick % 2 == 0) {
				graphics.translate(-3, 0);
			} else {
				graphics.translate(3, 0);
			}

	    		++this.tick;
	    		break;
		case 6:
			if (this.tick % 2 == 0) {
				graphics.translate(-5, 0);
			} else {
				graphics.translate(5, 0);
			}

			++this.tick;
			break;
		case 7:
			if (this.tick % 2 == 0) {
				// Java's remainder keeps the sign, so % 2 gives -1 to 1, % 4 gives -3 to 3 and % 6
				// gives -5 to 5.
				this.offsetX = (short)(random.nextInt() % 2);
				this.offsetY = (short)(random.nextInt() % 2);
				graphics.translate(this.offsetX, this.offsetY);
			} else {
				// The odd tick places the origin at the mirror of the even tick's offset.
				graphics.translate(-this.offsetX, -this.offsetY);
			}

			++this.tick;
			break;
		case 8:
			if (this.tick % 2 == 0) {
				this.offsetX = (short)(random.nextInt() % 4);
				this.offsetY = (short)(random.nextInt() % 4);
				graphics.translate(this.offsetX, this.offsetY);
			} else {
				graphics.translate(-this.offsetX, -this.offsetY);
			}

			++this.tick;
			break;
		case 9:
			if (this.tick % 2 == 0) {
				this.offsetX = (short)(random.nextInt() % 6);
				this.offsetY = (short)(random.nextInt() % 6);
				graphics.translate(this.offsetX, this.offsetY);
			} else {
				graphics.translate(-this.offsetX, -this.offsetY);
			}

			++this.tick;
		}

	}

	/**
	 * True before the first apply and after every fourth call. A mode outside 1 to 9 never
	 * advances tick, so the result then never changes.
	 */
	public final boolean isAtRest() {
		return this.tick % 4 == 0;
	}
}
