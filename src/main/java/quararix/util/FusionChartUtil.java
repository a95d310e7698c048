/*
 * Turns chart data into images and image bytes. StringToImage sends text that starts with "<svg"
 * to svgToImage and any other text to chartDataToImage, which decodes run-length pixel rows.
 * chartDataToStream chains that step with chartImageToStream to produce encoded bytes. The other
 * methods draw text into images or emit chart export attributes, and no state is kept between
 * calls.
 */
package quararix.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.log4j.Logger;
import org.xml.sax.helpers.AttributesImpl;

public class FusionChartUtil {
	private static final Logger log = Logger.getLogger(FusionChartUtil.class);

	/**
	 * Rows are split on ";" and row i is drawn at y = i; each row is a comma list of "color_count"
	 * runs, and an empty color skips count pixels; e.g. "FF0000_2,_1,00FF00_1" paints x=0..1 red,
	 * leaves x=2 as background and paints x=3 green. A run without "_" makes colors[1] throw
	 * ArrayIndexOutOfBoundsException, and non-hex text makes parseInt throw NumberFormatException.
	 */
	public static BufferedImage chartDataToImage(String datas, String bgcolor, int width, int height) {
		if (StringUtil.isNullOrEmpty(datas))
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Afferentparametererror"));
		// 有效性验证
		if (StringUtil.isNullOrEmpty(bgcolor))
			bgcolor = "FFFFFF";
		// Negative sizes are clamped to zero before the image is created.
		width = Math.max(0, width);
		height = Math.max(0, height);
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

		// 提取图片分行信息
		String[] dataRows = datas.split(";");
		// 创建图形
		Graphics g = image.createGraphics();
		// 用背景色填充图形
		g.setColor(new Color(Integer.parseInt(bgcolor, 16)));
		// The whole image gets the background first, so skipped runs and pixels past the end of a
		// short row keep bgcolor, read as hex RGB ("FFFFFF" is white).
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < dataRows.length; i++) {
			// 提取每行的像素信息
			String[] pixels = dataRows[i].split(",");
			// 初始化每行的像素位置
			int rowIndex = 0;
			// 对于每行的像素
			for (int j = 0; j < pixels.length; j++) {
				// 提取每个像素的信息
				String[] colors = pixels[j].split("_");
				// 提取颜色信息
				String color = colors[0];
				// 提取相同像素个数
				int count = Integer.parseInt(colors[1]);
				// 非透明点，循环绘制填充像素区域成相同颜色
				if (!StringUtil.isNullOrEmpty(color)) {
					// Short hex colors are left-padded with zeros to six digits, e.g. "FF" becomes
					// "0000FF".
					if (color.length() < 6) {
						StringBuffer buff = new StringBuffer(color);
						for (int p = color.length() + 1; p <= 6; p++) {
							buff.insert(0, "0");
						}
						color = buff.toString();
					}
					// Each pixel of the run is a 1x1 fill at (rowIndex, i), moving right one step
					// per pixel; fills outside the image are clipped by the Graphics.
					for (int k = 1; k <= count; k++) {
						g.setColor(new Color(Integer.parseInt(color, 16)));
						g.fillRect(rowIndex, i, 1, 1);
						rowIndex++;
					}
				}
				// 透明点，行向像素位置移动
				else
					rowIndex += count;
			}
		}

		return image;
	}

	/**
	 * formatName is an ImageIO format name such as "png"; closing a ByteArrayOutputStream has no
	 * effect, so the caller can still read the bytes with toByteArray.
	 */
	public static ByteArrayOutputStream chartImageToStream(BufferedImage image,
			String formatName) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, formatName, result);
		} finally {
			result.close();
		}
		return result;
	}

	public static ByteArrayOutputStream chartDataToStream(String datas, String bgcolor,
			int width, int height, String formatName) throws IOException {
		// Going through StringToImage means either SVG or run-length data can be exported.
		BufferedImage image = StringToImage(datas, bgcolor, width, height);
		return chartImageToStream(image, formatName);
	}

	/**
	 * Draws the text in black 12pt onto an ABGR image and returns its ARGB pixels row by row, at
	 * index y * width + x; null or empty text returns null.
	 */
	public static int[] getTextImageRGB(int width, int height, String text, boolean alignCenter) {
		if (null != text && !text.equals("")) {
			// 创建图片
			BufferedImage image = new BufferedImage(width, height,
					BufferedImage.TYPE_4BYTE_ABGR);
			// 创建图形
			Graphics g = image.getGraphics();
			// 绘制背景颜色
			g.fillRect(0, 0, width, height);
			// 设置前景色
			g.setColor(Color.black);
			// 设置字体
			Font mFont = new Font(StringUtil.getLanguageValue("Arial"), Font.PLAIN, 12);
			g.setFont(mFont);
			// The default left margin is 3; when centered and narrower than the image, x = (width
			// - cw) / 2, e.g. width 100 and cw 40 give x = 30; the baseline sits at y = 15.
			int x = 3;
			if (alignCenter) {
				FontMetrics cellFM = Toolkit.getDefaultToolkit().getFontMetrics(mFont);
				// The width is measured on the text's bytes in the platform default charset.
				byte[] data = text.getBytes();
				int cw = cellFM.bytesWidth(data, 0, data.length);
				if (cw < width) {
					x = (width - cw) / 2;
				}
			}
			// 绘制文本
			g.drawString(text, x, 15);
			int[] imageArrayHead = new int[width * height];
			imageArrayHead = image.getRGB(0, 0, width, height, imageArrayHead, 0,
					width);
			return imageArrayHead;
		}
		return null;
	}

	public static BufferedImage svgToImage(String svg) {
		BufferedImage image = null;
		if (!StringUtil.isNullOrEmpty(svg)) {
			// Namespaced rect tags are renamed to plain ones before transcoding, e.g. "<svg:rect"
			// becomes "<rect" and "</x:rect" becomes "</rect".
			svg = svg.replaceAll("(</?)[\\w.-]+:rect\\b", "$1rect");
			SVGToImage converter = new SVGToImage(new StringReader(svg));
			converter.setBackgroundColor(Color.white);
			try {
				image = converter.createBufferedImage();
			} catch (TranscoderException e) {
				// A transcoding failure is logged and null is returned, as it is for empty input.
				log.warn(e.getMessage(),e);
			}
		}
		return image;
	}

	public static BufferedImage StringToImage(String data, String bgcolor,
			int width, int height) {
		BufferedImage image = null;

		// Only text with "<svg" at index 0 counts as SVG, so leading whitespace or an XML
		// declaration routes it to chartDataToImage; null data throws NullPointerException here.
		if (data.indexOf("<svg")==0)
			image = svgToImage(data);
		else
			image = chartDataToImage(data, bgcolor, width, height);

		return image;
	}
	
	public static String getExportInfo(AttributesImpl attrs){
		// With an attribute set, both export flags are added to it and "" is returned; without
		// one, they come back as attribute text for string-built XML.
		if(null != attrs){
			XmlUtility.addAttribute(attrs, "exportEnabled", "1");
			XmlUtility.addAttribute(attrs, "exportShowMenuItem", "0");
			return "";
		}
		
		StringBuffer exportSt = new StringBuffer(" exportEnabled='1' ");
		exportSt.append("exportShowMenuItem='0' ");
		return exportSt.toString();
	}

	/**
	 * 绘制错误信息到图片中
	 * @param text 错误信息文本
	 * @param width 图片宽度默认为400
	 * @param height 图片高度默认为300
	 * @return BufferedImage对象
	 */
	public static BufferedImage drawStringToImage(String text, int width, int height) {
		if(width <= 0){
			width = 400;
		}
		if(height <= 0){
			height = 300;
		}
		
		// 创建图片
		BufferedImage bufferedImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		
		// The text width is estimated at 20 px per character for the 20pt font and centered around
		// the middle, but never left of x = 20; e.g. width 400 with 10 characters gives 200 - 100
		// = 100, and with 30 characters gives 20.
		int x = width / 2;
		int y = height / 2;
		
		//计算文本起点X坐标
		int tL = text.length() * 20 / 2;
		int xL = x - tL < 20? 20 : x - tL;
		//绘制文本
		Graphics2D g=bufferedImage.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setFont(new Font(StringUtil.getLanguageValue("Arial"), Font.PLAIN, 20));
		g.setColor(Color.red);
		g.drawString(text, xL, y);
		g.dispose();
		
		return bufferedImage;
	}
}
