/*
 * Packs numbered sprite images from the working directory into one grid image. main reads optional
 * size, row-count and file-type arguments, asks for confirmation on standard input, then lists the
 * files whose names are a number plus the extension. While listing, it records the highest number
 * in highestNumber, which must be known before the map is sized. Each sprite is drawn at the cell
 * its number selects, and the result is written as spritemap with the same extension.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

public class SpriteMapBuilder {
	private static String SPRITE_FILE_TYPE = "png";
	private static int SPRITES_PER_ROW = 20;
	private static int SPRITE_WIDTH = 32;
	private static int SPRITE_HEIGHT = 32;
	private static String USAGE = "Usage: [SPRITE_WIDTH] [SPRITE_HEIGHT] [SPRITES_PER_ROW] [SPRITE_FILE_TYPE]";
	private static int highestNumber = 0;

	public static void main(String[] args) {
		Scanner in = new Scanner(System.in);
		// ----------- PARMETERS -----------
		if (args.length > 3)
			SPRITE_FILE_TYPE = args[3];
		// Arguments are read from the last one back; a value that fails to parse prints the usage
		// and keeps its default.
		if (args.length > 2)
		try {
			SPRITES_PER_ROW = Integer.parseInt(args[2]);
		} catch (Exception e) {
			System.err.println(USAGE);
		}
		if (args.length > 1)
		try {
			SPRITE_HEIGHT = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.err.println(USAGE);
		}
		if (args.length > 0)
		try {
			SPRITE_WIDTH = Integer.parseInt(args[0]);
		} catch (Exception e) {
			System.err.println(USAGE);
		}
		// ----------- CONFIRM -----------
		while (true) {
			String input;
			// Asks again on any answer other than y, yes, n or no, ignoring case.
			System.out.println("This program will override the file spritemap."
					+ SPRITE_FILE_TYPE + " if such a file exists. Continue?");
			input = in.nextLine();
			if (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes"))
				break;
			else if (input.equalsIgnoreCase("n") || input.equalsIgnoreCase("no"))
				System.exit(0);
		}
		
		// ----------- GET SPRITES -----------
		System.out.println("Getting files ...");
		File file = new File("./");
		// Only digits may precede the extension, so an existing spritemap file is never picked up
		// as a sprite.
		final Pattern spritePattern = Pattern.compile(
				"^[0-9]+\\." + SPRITE_FILE_TYPE + "$");
		File[] images = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (spritePattern.matcher(file.getName()).matches()) {
					// The filter also keeps the largest number seen, for example 24 after listing
					// 3.png and 24.png.
					int number = Integer.parseInt(
							file.getName().substring(0, file.getName().indexOf('.')));
					if (highestNumber < number)
						highestNumber = number;
					return true;
				}
				return false;
			}
		});
		
		// ----------- CREATE SPRITE MAP -----------
		System.out.println("Creating spritemap ...");
		int spriteMapWidth;
		// Size comes from the highest number, not the file count, so gaps stay transparent;
		// highestNumber 24 with 20 per row gives 640 by 64 pixels (two rows of 32).
		if ((highestNumber + 1) > SPRITES_PER_ROW)
			spriteMapWidth = SPRITES_PER_ROW * SPRITE_WIDTH;
		else
			spriteMapWidth = (highestNumber + 1) * SPRITE_WIDTH;
		int spriteMapHeight = (int)(Math.ceil(
				(double)(highestNumber + 1) / SPRITES_PER_ROW) * SPRITE_HEIGHT);
		BufferedImage spriteMap = new BufferedImage(spriteMapWidth, spriteMapHeight,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D graphics = spriteMap.createGraphics();
		for (File imageFile : images) {
			try {
				BufferedImage image = ImageIO.read(imageFile);
				int spriteNumber = Integer.parseInt(
						imageFile.getName().substring(0, imageFile.getName().indexOf('.')));
				// Sprite 23 with 20 per row and 32-pixel cells lands at x 96, y 32; the integer
				// division already rounds down.
				int x = (spriteNumber % SPRITES_PER_ROW) * SPRITE_WIDTH;
				int y = (int) (Math.floor(spriteNumber / SPRITES_PER_ROW) * SPRITE_HEIGHT);
				graphics.drawImage(image, null, x, y);
			} catch (IOException e) {e.printStackTrace();}
		}
		graphics.dispose();
		
		// ----------- WRITE SPRITE MAP -----------
		System.out.println("Writing spritemap." + SPRITE_FILE_TYPE);
		File spriteMapFile = new File("spritemap." + SPRITE_FILE_TYPE);
		// ImageIO.write returns false and writes nothing when no writer of this type can encode the
		// alpha map, so stop before the old map is deleted.
		if (!ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(spriteMap),
				SPRITE_FILE_TYPE).hasNext()) {
			System.err.println("No writer can write spritemap." + SPRITE_FILE_TYPE);
			System.exit(1);
		}
		spriteMapFile.delete();
		try {
			spriteMapFile.createNewFile();
			ImageIO.write(spriteMap, SPRITE_FILE_TYPE, spriteMapFile);
		} catch (IOException e) {e.printStackTrace();}
		
		System.out.println("Done!");
	}

}
