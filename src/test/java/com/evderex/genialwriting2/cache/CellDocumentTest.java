/*
 * Checks that CellDocument saves and reopens notes with their cells and image resources. It also
 * checks that open or export rejects a missing file, a hand-written v1 note, a truncated file and
 * a cut-off zip, that inline items sit side by side, and that copying a photo cell closes its
 * files. setUp fixes the layout scale and view size before each test; the public static helpers
 * write a v1 note and spell out a document's cell types for reuse elsewhere.
 */
package com.evderex.genialwriting2.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.evderex.genialwriting2.UiHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellDocumentTest {
	private File dir;

	@Before
	public void setUp() {
		UiHelper.initMetrics(RuntimeEnvironment.getApplication());
		LayoutItem.applyScale(0, true);
		// UiHelper's screen fields are read here, after initMetrics has been given the
		// application.
		LayoutItem.setViewSize(UiHelper.minScreenSide, UiHelper.screenHeight);
		dir = Environment.getExternalStorageDirectory();
	}

	static Bitmap bitmap(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static byte[] encode(Bitmap b, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	/** A v1 note: "ZGW" 1, no thumbnail, language and pattern, then a stroke, a space, a line break and a photo. */
	public static void writeV1(File file) throws Exception {
		byte[] stroke = encode(bitmap(60, 30, Color.BLUE), Bitmap.CompressFormat.PNG);
		byte[] photo = encode(bitmap(40, 50, Color.RED), Bitmap.CompressFormat.JPEG);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'Z', 'G', 'W', 1, 0, 0, 2, 1, 0, 0, 4});
		// Lengths go in two bytes, high byte first, so an encoded image must stay under 65536
		// bytes to fit.
		out.write(new byte[] {1, (byte) (stroke.length >> 8), (byte) stroke.length});
		out.write(stroke);
		out.write(new byte[] {2, 0, 3, (byte) (photo.length >> 8), (byte) photo.length});
		out.write(photo);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
	}

	public static String types(CellDocument doc) {
		StringBuilder sb = new StringBuilder();
		// Each cell's type number is appended in order, so five cells give a five-character string
		// such as 41023.
		for (LayoutItem cell : doc.getCells()) sb.append(cell.getType());
		return sb.toString();
	}

	@Test
	public void savedDocumentOpensWithSameCellsAndResources() {
		CellDocument doc = new CellDocument();
		doc.addCell(new CharItem('a', Color.RED, false), 0);
		doc.addCell(new InlineItem(), 1);
		doc.addCell(new BlockItem(), 2);
		doc.addCell(new InlineImageItem(null, 1000L, bitmap(60, 30, Color.BLUE), 0), 3);
		doc.addCell(new PhotoItem(null, 2000L, bitmap(40, 50, Color.GREEN), null), 4);
		String path = new File(dir, "n.ZGW").getPath();
		assertTrue(doc.save(path, null, null));

		CellDocument back = new CellDocument();
		assertEquals(0, back.open(path));
		// The order added gives the types: CharItem 4, InlineItem 1, BlockItem 0, InlineImageItem
		// 2, PhotoItem 3.
		assertEquals("41023", types(back));
		LinkedList<LayoutItem> cells = back.getCells();
		assertEquals('a', ((CharItem) cells.get(0)).getChar());
		// The cache holds the two bitmaps, keyed by the ids 1000 and 2000 the image cells were
		// built with.
		assertEquals(2, back.cache.size());
		assertEquals(60, back.cache.getBitmap(1000L).getWidth());
		assertEquals(50, back.cache.getBitmap(2000L).getHeight());
		assertEquals(Color.BLUE, back.cache.getBitmap(1000L).getPixel(5, 5));
		// The photo's resource keeps a .JPG path, and no .TMP file is left beside the note after
		// save.
		assertTrue(back.cache.getPath(2000L).endsWith(".JPG"));
		assertTrue(!new File(path + ".TMP").exists());
	}

	@Test
	public void spaceAndImagesShareTheLine() {
		LayoutItem[] items = {new CharItem('a', Color.RED, false), new InlineItem(),
				new InlineImageItem(null, 1L, bitmap(60, 30, Color.BLUE), 0),
				new InlineImageItem(null, 2L, bitmap(60, 30, Color.BLUE), 0), new CharItem('b', Color.RED, false)};
		TextLine line = new TextLine();
		// layout must return 0 for each item, and the second image must start strictly right of
		// the first, leaving a gap.
		for (LayoutItem item : items) assertEquals(0, item.layout(line));
		assertTrue(items[3].bounds.left > items[2].bounds.right);
	}

	@Test
	public void missingOrCorruptFileFails() throws Exception {
		assertTrue(new CellDocument().open(new File(dir, "none.ZGW").getPath()) < 0);
		File bad = new File(dir, "bad.ZGW");
		writeV1(bad);
		assertTrue(new CellDocument().open(bad.getPath()) < 0);
		File cut = new File(dir, "cut.zgw");
		FileOutputStream fos = new FileOutputStream(cut);
		fos.write(new byte[] {'Z', 'G', 'W', 1, 0, 0, 0, 0, 5, 1, 0, 7});
		fos.close();
		// Exporting from the truncated file must return false rather than throw.
		assertTrue(!CellDocument.exportWithThumbnails(null, "cut", cut.getPath(), bad.getPath() + "2",
				null, null));
		File half = new File(dir, "half.ZGW");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(half));
		zos.putNextEntry(new ZipEntry("content.XML"));
		// The XML is cut off mid-element, so parsing the zip's content must fail.
		zos.write("<content><cl tp=\"4\" char=\"a\"".getBytes());
		zos.close();
		assertTrue(new CellDocument().open(half.getPath()) < 0);
	}

	@Test
	public void noteWithAnEmojiSavesAndOpens() {
		CellDocument doc = new CellDocument();
		// An 'a' and a surrogate pair: three chars, each added as its own CharItem, must come back
		// as three character cells.
		String text = "a\uD83D\uDE00";
		for (int i = 0; i < text.length(); i++) doc.addCell(new CharItem(text.charAt(i), Color.RED, false), i);
		String path = new File(dir, "e.ZGW").getPath();
		assertTrue(doc.save(path, null, null));
		CellDocument back = new CellDocument();
		assertEquals(0, back.open(path));
		assertEquals("444", types(back));
	}

	@Test
	public void copyingAPhotoLeavesNoFileOpen() {
		CellDocument doc = new CellDocument();
		doc.addCell(new PhotoItem(null, 2000L, bitmap(40, 50, Color.GREEN), null), 0);
		String path = new File(dir, "p.ZGW").getPath();
		assertTrue(doc.save(path, null, null));
		CellDocument back = new CellDocument();
		assertEquals(0, back.open(path));
		// Counts open descriptors through the Linux /proc/self/fd listing before the copies.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 3; i++) back.copyCell(back.getCells().get(0));
		// Fewer than three new descriptors after three copies allows for unrelated files but not
		// one left open per copy.
		assertTrue(new File("/proc/self/fd").list().length < open + 3);
	}
}
