/*
 * Shared constants initialised once: a vertical offset taken from Display2.topOffset, a
 * time-seeded Random, offset tables, and x,y anchor pairs built from the screen width.
 */
package unnamed;

import java.util.Random;

public interface Layout {
	int offsetY = Display2.topOffset;
	Random random = new Random(System.currentTimeMillis());
	int[] hitOffsets = new int[] {-36, 17, -18, 17, -54, 17, -36, 34, -36, 0};
	int[] stepOffsets = new int[] {18, 8, 1, 0, -3};
	int[] layout = createLayout();
	int baseRow = 0 + offsetY;
	
	/**
	 * Returns x,y pairs.
	 */
	static int[] createLayout() {
		return new int[] {0, 0 + offsetY, Display2.screenWidth / 2, (2 + offsetY), 12, (2 + offsetY), Display2.screenWidth - 16, (8 + offsetY)};
	}
}
