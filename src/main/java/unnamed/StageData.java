/*
 * Reads a stage index from the stream and takes the event and trigger lists at that index from the
 * given arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class StageData extends BaseScreen {	
	DataReader data;
	public Vector eventList;	
	public Vector triggers;	
	private int index;
	
	public StageData(final DataInputStream stream, final Vector[] eventLists, final Vector[] triggerLists) {
		commandType = 51;
		this.data = new DataReader(stream);

		try {
			this.index = stream.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If readInt failed, index keeps its default of 0, so the first entries are used.
		this.eventList = eventLists[this.index];
		this.triggers = triggerLists[this.index];
	}
}
