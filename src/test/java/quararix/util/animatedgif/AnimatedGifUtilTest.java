/*
 * Writes a two-frame GIF with AnimatedGifUtil into memory and reads it back with the JDK's GIF
 * ImageReader, checking the frame count, a pixel colour, the delay and the looping extension. A
 * second test checks that an AnimatedGifEncoder that was never started refuses frames and
 * finishing.
 */
package quararix.util.animatedgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class AnimatedGifUtilTest {

	/**
	 * A 4 by 3 image filled with one colour, so any pixel, such as (2,1), shows the frame's
	 * colour.
	 */
	private static BufferedImage frame(Color color) {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 3; y++)
				image.setRGB(x, y, color.getRGB());
		return image;
	}

	private static IIOMetadataNode child(IIOMetadataNode node, String name) {
		return (IIOMetadataNode) node.getElementsByTagName(name).item(0);
	}

	@Test
	public void theFramesAreEncodedWithTheirDelayAndEndlessRepeat() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The last argument 2 shows up as a delayTime of 200, which GIF counts in hundredths of a
		// second, so 2 means two seconds per frame.
		AnimatedGifUtil.generateAnimatedGif(out, new BufferedImage[] { frame(Color.RED), frame(Color.BLUE) }, 2);
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
			// Frame 1 is blue, so the frames keep the order in which they were given.
			assertEquals(Color.BLUE.getRGB(), reader.read(1).getRGB(2, 1));
			IIOMetadataNode first = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			assertEquals("200", child(first, "GraphicControlExtension").getAttribute("delayTime"));
			IIOMetadataNode loop = child(first, "ApplicationExtension");
			assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
			// sub-block 1, then the repeat count 0 (endless)
			byte[] data = (byte[]) loop.getUserObject();
			// The OR of the two count bytes is 0 only when both are zero.
			assertEquals(0, data[1] | data[2]);
		}
	}

	@Test
	public void anEncoderThatIsNotStartedWritesNothing() {
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		// Without start, addFrame and finish return false, and start with a null stream returns
		// false as well.
		assertFalse(encoder.addFrame(frame(Color.RED)));
		assertFalse(encoder.finish());
		assertFalse(encoder.start(null));
	}
}
