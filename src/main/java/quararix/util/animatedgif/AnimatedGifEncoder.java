package quararix.util.animatedgif;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

/**
 * Writes frames into an animated GIF (through the GIF writer of javax.imageio): start on a stream,
 * set the delay of each frame and the repeat count, add the frames, finish.
 */
public class AnimatedGifEncoder {
	private static final Logger log = Logger.getLogger(AnimatedGifEncoder.class);

	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	private int delay = 0;
	private int repeat = -1;
	private ImageWriter writer;
	private ImageOutputStream out;
	private boolean firstFrame;

	/**
	 * The delay of the frames added from now on, in milliseconds (a GIF holds hundredths of a second).
	 */
	public void setDelay(int ms) {
		// Rounds to hundredths: 125 ms gives 13; under 5 ms gives 0.
		delay = Math.round(ms / 10.0f);
	}

	/**
	 * How often the animation plays again: 0 endlessly, -1 once (the default); set before the first
	 * frame.
	 */
	public void setRepeat(int repeat) {
		// Negative values are ignored, so once set, repeat cannot return to -1.
		if (repeat >= 0)
			this.repeat = repeat;
	}

	/**
	 * Starts a GIF on that stream (which finish leaves open). False when it can't.
	 */
	public boolean start(OutputStream os) {
		if (os == null)
			return false;
		try {
			writer = ImageIO.getImageWritersByFormatName("gif").next();
			out = ImageIO.createImageOutputStream(os);
			writer.setOutput(out);
			// No stream metadata; each frame carries its own.
			writer.prepareWriteSequence(null);
			firstFrame = true;
			return true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			writer = null;
			return false;
		}
	}

	/**
	 * Adds a frame. False when there is no started GIF or the frame can't be written.
	 */
	public boolean addFrame(BufferedImage image) {
		if (image == null || writer == null)
			return false;
		try {
			ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
			IIOMetadata metadata = writer.getDefaultImageMetadata(type, null);
			// Per-frame defaults come from the image's type and are edited through the native GIF
			// tree.
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
			IIOMetadataNode control = child(root, "GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			control.setAttribute("delayTime", String.valueOf(delay));
			control.setAttribute("transparentColorIndex", "0");
			// The NETSCAPE 2.0 loop block goes only into the first frame and only after setRepeat
			// with a value of at least 0.
			if (repeat >= 0 && firstFrame) {
				IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
				extension.setAttribute("applicationID", "NETSCAPE");
				extension.setAttribute("authenticationCode", "2.0");
				// Sub-block id 1, then the count low byte first: 300 gives {1, 0x2C, 0x01}.
				extension.setUserObject(new byte[] { 1, (byte) (repeat & 0xFF), (byte) ((repeat >> 8) & 0xFF) });
				child(root, "ApplicationExtensions").appendChild(extension);
			}
			// Edits made on the tree take effect only once written back here.
			metadata.setFromTree(FORMAT, root);
			writer.writeToSequence(new IIOImage(image, null, metadata), null);
			// Cleared only after a successful write, so a failed first frame retries the loop
			// block on the next one.
			firstFrame = false;
			return true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Ends the GIF. False when there is none or it can't be ended.
	 */
	public boolean finish() {
		if (writer == null)
			return false;
		try {
			writer.endWriteSequence();
			// Flushed before the close in finally so all buffered bytes reach the caller's stream.
			out.flush();
			return true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			// Runs even on failure, so after finish the encoder must be started again.
			writer.dispose();
			writer = null;
			try {
				out.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			out = null;
		}
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			// Names are matched case-insensitively; a missing node is created and appended.
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
				return (IIOMetadataNode) root.item(i);
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
