/*
 * Tests a sprite map builder by writing solid-colour numbered sprites into a temporary folder,
 * running the program in a separate JVM there with typed answers on its input, then reading back
 * the spritemap file it writes. The run helper stores the exit status's companions, standard
 * output and standard error, in fields the tests check afterwards. The sprite and map helpers
 * write inputs and read the result by image type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpriteMapBuilderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by each call to run and read by the assertions that follow it.
	 */
	private String out, err;

	// Runs the program in a child JVM inside the sprite folder, with the answers on its input.
	private int run(String answers, String... args) throws Exception {
		// Uses the running JVM's java binary and the compiled classes under target/classes, so the
		// main code must be built before these tests run.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", new File("target/classes").getAbsolutePath(), "SpriteMapBuilder"));
		command.addAll(Arrays.asList(args));
		File outFile = new File(folder.getRoot(), "out.txt"), errFile = new File(folder.getRoot(), "err.txt");
		Process process = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectOutput(outFile).redirectError(errFile).start();
		process.getOutputStream().write(answers.getBytes());
		// Closing the stream gives the program end of input instead of leaving it blocked waiting
		// for more answers.
		process.getOutputStream().close();
		int status = process.waitFor();
		// Read only after waitFor returns, so both files hold everything the program printed.
		out = new String(Files.readAllBytes(outFile.toPath()));
		err = new String(Files.readAllBytes(errFile.toPath()));
		return status;
	}

	private void sprite(int number, int width, int height, Color color, String type) throws Exception {
		// TYPE_INT_RGB has no alpha, so every sprite pixel is opaque in the given colour.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ImageIO.write(image, type, new File(folder.getRoot(), number + "." + type));
	}

	private BufferedImage map(String type) throws Exception {
		return ImageIO.read(new File(folder.getRoot(), "spritemap." + type));
	}

	@Test
	public void buildsMapFromNumberedSprites() throws Exception {
		sprite(0, 32, 32, Color.RED, "png");
		sprite(1, 32, 32, Color.GREEN, "png");
		sprite(21, 32, 32, Color.BLUE, "png");
		assertEquals(0, run("y\n"));
		assertTrue(out.contains("override the file spritemap.png "));
		BufferedImage map = map("png");
		// With 32-pixel slots and a 640-wide map, 20 sprites fit per row, so sprite 21 lands in
		// row 1, column 1, at pixel (32, 32).
		assertEquals(640, map.getWidth());
		assertEquals(64, map.getHeight());
		assertEquals(Color.BLUE.getRGB(), map.getRGB(32, 32));
		// Slot 2 has no sprite, so its pixels keep an alpha of zero.
		assertEquals(0, map.getRGB(64, 0) >>> 24);
		// The highest number fits in one row: the map is as wide as the numbers reach.
		new File(folder.getRoot(), "21.png").delete();
		sprite(3, 32, 32, Color.BLUE, "png");
		assertEquals(0, run("y\n"));
		map = map("png");
		// The highest number is 3, so four 32-pixel slots give a width of 128 and a single
		// 32-pixel row.
		assertEquals(128, map.getWidth());
		assertEquals(32, map.getHeight());
		assertEquals(Color.BLUE.getRGB(), map.getRGB(96, 0));
	}

	@Test
	public void argumentsSetSizeRowAndType() throws Exception {
		sprite(0, 16, 8, Color.RED, "gif");
		sprite(5, 16, 8, Color.BLUE, "gif");
		assertEquals(0, run("yes\n", "16", "8", "4", "gif"));
		assertTrue(out.contains("override the file spritemap.gif "));
		BufferedImage map = map("gif");
		assertEquals(64, map.getWidth());
		assertEquals(16, map.getHeight());
		// With 16 by 8 sprites and 4 per row, sprite 5 sits in row 1, column 1, at pixel (16, 8).
		assertEquals(Color.BLUE.getRGB(), map.getRGB(16, 8));
		// A word where a number belongs prints the usage line and keeps the default height.
		assertEquals(0, run("y\n", "16", "abc"));
		assertTrue(err.contains("Usage: [SPRITE_WIDTH] [SPRITE_HEIGHT]"));
		map = map("png");
		assertEquals(16, map.getWidth());
		assertEquals(32, map.getHeight());
		// A type whose writer cannot encode the alpha map fails and leaves the old map as it was.
		sprite(0, 16, 8, Color.RED, "jpg");
		File existing = new File(folder.getRoot(), "spritemap.jpg");
		Files.write(existing.toPath(), "old".getBytes());
		assertEquals(1, run("y\n", "16", "8", "4", "jpg"));
		assertFalse(out.contains("Done!"));
		assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
	}

	@Test
	public void confirmAsksAgainUntilYesOrNo() throws Exception {
		File existing = new File(folder.getRoot(), "spritemap.png");
		Files.write(existing.toPath(), "old".getBytes());
		assertEquals(0, run("maybe\nno\n"));
		// Splitting with limit -1 keeps trailing pieces, so this counts the prompts: the answer
		// maybe is rejected and the question is asked a second time.
		assertEquals(2, out.split("Continue\\?", -1).length - 1);
		assertFalse(out.contains("Getting files"));
		assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
	}
}
