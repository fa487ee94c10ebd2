package org.co8.tools.worldmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tests of the worldmap_ui_paths.bin format and of the step conversion that the jobs rest on.
 * 
 */
public class MapPathsTest {
	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty MapPaths.
	 */
	private final MapPaths paths = new MapPaths();

	/** The little-endian bytes of the ints, as the .bin file holds them. */
	static byte[] bytes(int... ints) {
		// Four bytes per int. For example, 0x0C080A05 is stored as 05 0A 08 0C.
		ByteBuffer buff = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i : ints)
			buff.putInt(i);
		return buff.array();
	}

	/**
	 * The values are read as x,y pairs, so the count must be even or the last read runs past the
	 * array.
	 */
	private List<MapPaths.Coord> coords(int... xy) {
		List<MapPaths.Coord> list = new ArrayList<MapPaths.Coord>();
		for (int i=0; i<xy.length; i+=2)
			list.add(paths.new Coord(xy[i], xy[i + 1]));
		return list;
	}

	private void add(int... xy) {
		int pathNo = paths.addNewPath();
		for (MapPaths.Coord c : coords(xy))
			paths.addToPath(pathNo, c);
	}

	@Test
	public void movesAreWrittenAsCodesPaddedToFourBytesAndParseBack() throws Exception {
		add(5,5, 5,4, 6,3, 7,3, 8,4, 8,5, 7,6, 6,6, 5,5, 6,5);	// N NE E SE S SW W NW, then the end
		add(0,0, 1,0, 2,0);										// one step: three bytes of padding
		// Each record is start x,y, end x,y, a move count, then one byte per move, padded with
		// 0xFD to a four-byte boundary.
		add(0,0, 1,0, 3,0, 4,0);								// a jump of two repeats the last move
		paths.saveToWMPBinFile("format.bin");

		assertArrayEquals(bytes(3,
				5, 5, 6, 5, 8, 0x0C080A05, 0x09070B06,
				0, 0, 2, 0, 1, 0xFDFDFD08,
				0, 0, 4, 0, 2, 0xFDFD0808),
				Files.readAllBytes(new File("format.bin").toPath()));

		MapPaths parsed = new MapPaths();
		parsed.parseWMPBinFile("format.bin");
		assertEquals(3, parsed.getNumPaths());
		assertEquals(paths.getPath(0), parsed.getPath(0));
		assertEquals(paths.getPath(1), parsed.getPath(1));
		// The jump does not survive the round trip: parsing gives 2,0 where 3,0 was added.
		assertEquals(coords(0,0, 1,0, 2,0, 4,0), parsed.getPath(2));
	}

	@Test
	public void drawnPointsBecomeSingleStepsOnShallowSteepAndBackwardLines() {
		paths.addNewPath();
		paths.updatePath(0, coords(0,0, 4,1, 5,4, 1,3, 0,0));
		// Each drawn segment is filled in with one-cell moves. For example, (0,0) to (4,1) becomes
		// 1,0 2,1 3,1 4,1.
		assertEquals(coords(0,0,
				1,0, 2,1, 3,1, 4,1,		// shallow
				4,2, 5,3, 5,4,			// steep
				4,4, 3,3, 2,3, 1,3,		// backward, shallow
				1,2, 0,1, 0,0),			// backward, steep
				paths.getPath(0));
	}
}
