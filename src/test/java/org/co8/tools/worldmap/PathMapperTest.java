/*
 * Drives the PathMapper window end to end. Each test writes a two-path worldmap_ui_paths.bin,
 * starts the program through main, finds its controls by walking the component tree, and works
 * them as a user would. Clicks, combo choices and dialog answers run on the event dispatch thread.
 * Results are read back by painting the drawing pane into an image and checking single pixels, or
 * by reading the saved file. After each test every window is disposed and any local map picture
 * removed, so the next test starts from the same state.
 */
package org.co8.tools.worldmap;

import static org.co8.tools.worldmap.MapPathsTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, through the window that PathMapper.main opens, with the dialogs answered
 * the way a user would. Needs a display (Xvfb in .ci/run).
 * 
 */
public class PathMapperTest {
	private static final File BIN = new File("worldmap_ui_paths.bin");
	/**
	 * A picture here is drawn in place of the jar's map; only the offsets test creates it.
	 */
	private static final File LOCAL_MAP = new File("WorldMap.jpg");

	private JFrame frame;
	private PathMapper.DrawingPane pane;
	/**
	 * Which combo is which rests on the order all() finds them in: the first is zoom, the second
	 * the path list.
	 */
	private JComboBox zoomCombo, pathCombo;

	@Before
	public void writeBin() throws Exception {
		// Path 0: (20,20) three steps E to (24,20); Path 1: (40,40) steps S, stay, S to (40,43)
		Files.write(BIN.toPath(), bytes(2, 20, 20, 24, 20, 3, 0xFD080808, 40, 40, 40, 43, 3, 0xFD060D06));
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing every window, dialogs included, keeps one test's frame from being picked up by
		// the next start().
		onEdt(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					w.dispose();
			}
		});
		// Toolkit.getImage caches pictures by name, so without the flush below a later start would
		// still show this map after the file is gone.
		LOCAL_MAP.delete();
		Toolkit.getDefaultToolkit().getImage(LOCAL_MAP.getName()).flush();	// forget the cached picture
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * invokeAndWait on an empty task returns only once every event queued before it has run, which
	 * is how the tests wait for the GUI to catch up.
	 */
	private static void idle() throws Exception {
		onEdt(new Runnable() { public void run() { } });
	}

	/**
	 * Searches depth first, each parent before its children, in component order; the get(0) and
	 * get(1) picks rely on that order.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	private static JButton button(Container c, String text) {
		for (JButton b : all(c, JButton.class))
			if (text.equals(b.getText()))
				return b;
		// Throwing turns a bare button() call into a check that the button exists, as the toolbar
		// test uses it.
		throw new AssertionError("no button " + text);
	}

	private void start() throws Exception {
		PathMapper.main(new String[0]);
		idle();
		// If more than one frame is showing, the last one found wins.
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
		pane = all(frame, PathMapper.DrawingPane.class).get(0);
		zoomCombo = all(frame, JComboBox.class).get(0);
		pathCombo = all(frame, JComboBox.class).get(1);
	}

	private void select(final JComboBox combo, final String item) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// The item must equal a combo entry exactly, spaces included, as with "  1:2 ";
				// setting it fires the combo's listeners just as a user's pick would.
				combo.setSelectedItem(item);
			}
		});
	}

	private void mouse(final int button, final int x, final int y) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// Only a release is sent, straight to the pane, with no press before it, and x and
				// y are pane pixels, so at 1:2 they are not halved here.
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, button));
			}
		});
	}

	/** Presses the toolbar button and returns the dialog it shows, or null. */
	private JDialog press(String text) throws Exception {
		final JButton b = button(frame, text);
		// invokeLater, not invokeAndWait: doClick on a button that opens a modal dialog blocks
		// until the dialog closes. The dialog keeps pumping events, so the idle() below returns
		// while it is up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		idle();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		// With no dialog showing the result is null, as when Commit Path is pressed with two
		// points.
		return null;
	}

	private void answer(JDialog dialog, String text) throws Exception {
		// Clicking a dialog button closes the modal dialog and lets the earlier doClick finish;
		// idle() then waits for whatever that click queued.
		final JButton b = button(dialog, text);
		onEdt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		idle();
	}

	/** The drawing pane as it paints, laid out at the size it asks for. */
	private BufferedImage paint() throws Exception {
		final BufferedImage[] img = new BufferedImage[1];
		onEdt(new Runnable() {
			public void run() {
				// A throwaway paint first, so anything the pane settles while painting, such as
				// its preferred size, is in place before validate() gives the pane its size.
				pane.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
				frame.validate();
				img[0] = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
				pane.paint(img[0].getGraphics());
			}
		});
		return img[0];
	}

	private static void assertPixel(Color expected, BufferedImage img, int x, int y) {
		// new Color(int) drops the alpha byte, so red, green and blue must match exactly.
		assertEquals("pixel " + x + "," + y, expected, new Color(img.getRGB(x, y)));
	}

	@Test
	public void startShowsToolbarOverTheJarsMap() throws Exception {
		start();
		assertEquals("CO8 ToEE PathMapper v1.0 (by Quillwright)", frame.getTitle());
		// Default offsets, x 12 and y 8; the offsets test shows their effect.
		assertEquals(12, all(frame, JSpinner.class).get(0).getValue());
		assertEquals(8, all(frame, JSpinner.class).get(1).getValue());
		for (String text : new String[] { "Path Colours", "Reset Path", "Commit Path", "Save Changes" })
			button(frame, text);
		assertEquals(pane, all(frame, JScrollPane.class).get(0).getViewport().getView());
		BufferedImage img = paint();
		assertEquals(new Dimension(800, 600), pane.getPreferredSize());
		// Without a local WorldMap.jpg the pane asks for 800 by 600, and the image reaches its
		// bottom right corner.
		assertPixel(Color.white, img, 799, 599);
	}

	@Test
	public void loadListsThePathsOrNoneWhenTheFileIsMissing() throws Exception {
		start();
		// Two paths give four entries: All Paths at index 1, and the second path, numbered from 0,
		// last.
		assertEquals(4, pathCombo.getItemCount());
		assertEquals("All Paths", pathCombo.getItemAt(1));
		assertEquals("Path 1", pathCombo.getItemAt(3));
		closeWindows();
		BIN.delete();
		start();
		assertEquals(2, pathCombo.getItemCount());
		assertEquals("No Paths", pathCombo.getItemAt(0));
	}

	@Test
	public void pathComboShowsAllNoneOrTogglesOnePath() throws Exception {
		start();
		select(pathCombo, "All Paths");
		BufferedImage img = paint();
		// (22,20) lies on path 0 from (20,20) to (24,20), and (40,42) on path 1 from (40,40) to
		// (40,43), both in green.
		assertPixel(Color.green, img, 22, 20);
		assertPixel(Color.green, img, 40, 42);
		select(pathCombo, "No Paths");
		assertPixel(Color.white, paint(), 40, 42);
		// From No Paths, picking one path shows it alone; picking it again hides it.
		select(pathCombo, "Path 1");
		img = paint();
		assertPixel(Color.white, img, 22, 20);
		assertPixel(Color.green, img, 40, 42);
		select(pathCombo, "Path 1");
		assertPixel(Color.white, paint(), 40, 42);
	}

	@Test
	public void chosenColourForAllPathsCancelForEachItsOwn() throws Exception {
		start();
		select(pathCombo, "All Paths");
		JDialog dialog = press("Path Colours");
		all(dialog, JColorChooser.class).get(0).setColor(Color.blue);
		answer(dialog, "OK");
		BufferedImage img = paint();
		assertPixel(Color.blue, img, 22, 20);
		assertPixel(Color.blue, img, 40, 42);
		// After Cancel with All Paths chosen, path 0 paints red while path 1 keeps the blue.
		answer(press("Path Colours"), "Cancel");
		img = paint();
		assertPixel(Color.red, img, 22, 20);
		assertPixel(Color.blue, img, 40, 42);
	}

	@Test
	public void zoomScalesMapPathsAndDrawnPath() throws Exception {
		start();
		select(pathCombo, "All Paths");
		select(zoomCombo, "  1:2 ");
		mouse(MouseEvent.BUTTON1, 60, 100);
		mouse(MouseEvent.BUTTON1, 80, 100);
		BufferedImage img = paint();
		assertEquals(new Dimension(1600, 1200), pane.getPreferredSize());
		assertEquals(1600, pane.getWidth());
		assertPixel(Color.white, img, 22, 20);
		// At 1:2 path 0 runs from (40,40) to (48,40), so (45,41) is on it while the unscaled spot
		// (22,20) is blank; the clicks at x 60 and 80 give the red line through (70,100).
		assertPixel(Color.green, img, 45, 41);
		assertPixel(Color.red, img, 70, 100);
	}

	@Test
	public void offsetsMoveTheMapAgainstThePaths() throws Exception {
		// A black 100 by 80 picture. With offsets 12 and 8 it covers x 0 to 88 and y 0 to 72, so
		// (80,60) is black while (90,40) and (50,75) fall just outside it.
		ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "jpg", LOCAL_MAP);
		Toolkit.getDefaultToolkit().getImage(LOCAL_MAP.getName()).flush();
		start();
		BufferedImage img = paint();
		assertPixel(Color.black, img, 80, 60);
		assertPixel(Color.white, img, 90, 40);
		assertPixel(Color.white, img, 50, 75);
		final List<JSpinner> spinners = all(frame, JSpinner.class);
		onEdt(new Runnable() {
			public void run() {
				spinners.get(0).setValue(0);
				spinners.get(1).setValue(0);
			}
		});
		// With both offsets 0 the picture spans x 0 to 100 and y 0 to 80, so both spots that were
		// white turn black.
		img = paint();
		assertPixel(Color.black, img, 90, 40);
		assertPixel(Color.black, img, 50, 75);
	}

	@Test
	public void leftButtonAddsPointsRightButtonRemovesTheLast() throws Exception {
		start();
		mouse(MouseEvent.BUTTON1, 10, 50);
		mouse(MouseEvent.BUTTON1, 30, 50);
		mouse(MouseEvent.BUTTON1, 30, 70);
		assertPixel(Color.red, paint(), 30, 60);
		// The right button drops the last point wherever it lands, as the clicks at (0,0) in the
		// commit test also show.
		mouse(MouseEvent.BUTTON3, 30, 70);
		BufferedImage img = paint();
		assertPixel(Color.red, img, 20, 50);
		assertPixel(Color.white, img, 30, 60);
	}

	@Test
	public void resetClearsTheDrawnPathOnlyOnYes() throws Exception {
		start();
		mouse(MouseEvent.BUTTON1, 10, 50);
		mouse(MouseEvent.BUTTON1, 30, 50);
		answer(press("Reset Path"), "No");
		assertPixel(Color.red, paint(), 20, 50);
		answer(press("Reset Path"), "Yes");
		assertPixel(Color.white, paint(), 20, 50);
	}

	@Test
	public void commitAddsOrOverwritesAPathFromThreePointsOn() throws Exception {
		start();
		mouse(MouseEvent.BUTTON1, 10, 50);
		mouse(MouseEvent.BUTTON1, 30, 50);
		// Two points open no dialog.
		assertNull(press("Commit Path"));
		mouse(MouseEvent.BUTTON1, 30, 70);
		answer(press("Commit Path"), "OK");			// "Add as new path" is the default
		assertEquals(5, pathCombo.getItemCount());
		assertEquals("Path 2", pathCombo.getItemAt(4));

		// Drawn points stay after a commit, so three right clicks clear them before the next path
		// is drawn.
		for (int i=0; i<3; i++)
			mouse(MouseEvent.BUTTON3, 0, 0);
		mouse(MouseEvent.BUTTON1, 50, 10);
		mouse(MouseEvent.BUTTON1, 60, 10);
		mouse(MouseEvent.BUTTON1, 60, 20);
		JDialog dialog = press("Commit Path");
		// Choosing Path 0 in the dialog overwrites that path instead of adding one.
		select(all(dialog, JComboBox.class).get(0), "Path 0");
		answer(dialog, "OK");
		// Cleared again so the red drawn line does not cover the pixels checked below.
		for (int i=0; i<3; i++)
			mouse(MouseEvent.BUTTON3, 0, 0);

		assertEquals(5, pathCombo.getItemCount());
		BufferedImage img = paint();
		assertPixel(Color.green, img, 20, 50);		// new path 2, shown
		assertPixel(Color.green, img, 30, 60);
		assertPixel(Color.green, img, 55, 10);		// path 0 overwritten, shown
		assertPixel(Color.green, img, 60, 15);
		// (22,20) was on the old path 0 and is blank now that the path is replaced.
		assertPixel(Color.white, img, 22, 20);
	}

	@Test
	public void saveWritesTheFileOnlyOnYes() throws Exception {
		start();
		mouse(MouseEvent.BUTTON1, 10, 50);
		// Three points give the moves SE, SE, then W back to (11,52).
		mouse(MouseEvent.BUTTON1, 12, 52);
		mouse(MouseEvent.BUTTON1, 11, 52);
		answer(press("Commit Path"), "OK");
		byte[] before = Files.readAllBytes(BIN.toPath());
		answer(press("Save Changes"), "No");
		assertArrayEquals(before, Files.readAllBytes(BIN.toPath()));
		answer(press("Save Changes"), "Yes");
		// No leaves the file byte for byte; Yes writes three paths, the first two as loaded. For
		// the new path the count is 2 and the codes hold SE, SE, while the final W is carried by
		// the end point (11,52).
		assertArrayEquals(bytes(3, 20, 20, 24, 20, 3, 0xFD080808, 40, 40, 40, 43, 3, 0xFD060D06,
				10, 50, 11, 52, 2, 0xFDFD0C0C),	// the new path: SE, SE
				Files.readAllBytes(BIN.toPath()));
	}
}
