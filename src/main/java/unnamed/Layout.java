package unnamed;

import java.util.Random;

public interface Layout {
	/**
	 * Interface fields are static final, so this captures Display2.topOffset once, when Layout is
	 * first initialised.
	 */
	int offsetY = Display2.topOffset;
	java.util.Random random = new Random(System.currentTimeMillis());
	int[] hitOffsets = new int[] {-36, 17, -18, 17, -54, 17, -36, 34, -36, 0};
	int[] stepOffsets = new int[] {18, 8, 1, 0, -3};
	int[] layout = createLayout();
	int baseRow = 0 + offsetY;
	
	/**
	 * Only row3 is returned, as x,y pairs.
	 */
	static int[] createLayout() {
		int[] row1 = new int[] {16, 163 + offsetY, 2, 164 + offsetY, 15, 163 + offsetY, 160, 185 + offsetY,87, 168 + offsetY};		
		int[] row2 = new int[] {82, 162 + offsetY, 82, 187 + offsetY};
		int[] row3 = new int[] {0, 0 + offsetY, Display2.screenWidth / 2, (2 + offsetY), 12, (2 + offsetY), Display2.screenWidth - 16, (8 + offsetY)};
		return row3;
	}
}
