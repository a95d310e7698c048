/*
 * Renders an SVG document into an in-memory ARGB image through Batik. createBufferedImage runs
 * transcode with no output; during it Batik asks createImage for the canvas and hands the drawn
 * image to writeImage, which keeps it for the return. Set a background color before rendering.
 */
package quararix.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Reader;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Renders an SVG document (a chart) into an image with Batik.
 */
public class SVGToImage extends ImageTranscoder {

	private final Reader svg;

	/**
	 * Stays null until writeImage runs inside transcode.
	 */
	private BufferedImage image;

	public SVGToImage(Reader svg) {
		this.svg = svg;
	}

	public void setBackgroundColor(Color color) {
		addTranscodingHint(KEY_BACKGROUND_COLOR, color);
	}

	/** Renders the document at the size it gives itself. */
	public BufferedImage createBufferedImage() throws TranscoderException {
		// A null output works because writeImage ignores it and only stores the image.
		transcode(new TranscoderInput(svg), null);
		return image;
	}

	@Override
	public BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public void writeImage(BufferedImage img, TranscoderOutput output) {
		this.image = img;
	}
}
