package quararix.chart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class ColorToolTest {

	/**
	 * Reads "57.74%" as 0.5774 and a bare number as it is.
	 */
	private static double fraction(Object coordinate) {
		String s = String.valueOf(coordinate);
		return s.endsWith("%") ? Double.parseDouble(s.substring(0, s.length() - 1)) / 100 : Double.parseDouble(s);
	}

	/**
	 * The gradient runs in the direction of its angle (clockwise, y down) from the corner it points
	 * away from to the edge of the box, every coordinate within [0, 100%].
	 */
	@Test
	public void theGradientPointsTheWayOfItsAngle() {
		for (int angle = 0; angle < 360; angle += 15) {
			JSONArray linear = ColorTool.gradientColorConverter("#ff0000", "#0000ff", "50", angle).getJSONArray("linearGradient");
			double[] c = new double[4];
			for (int i = 0; i < 4; i++) {
				c[i] = fraction(linear.get(i));
				// A tolerance of 0.5 around 0.5 checks that each coordinate lies in [0, 1].
				assertEquals("angle " + angle, 0.5, c[i], 0.5 + 1e-9);
			}
			// atan2 gives (-180, 180]; adding 360 and taking the remainder maps it onto [0, 360)
			// to match the angle.
			double direction = Math.toDegrees(Math.atan2(c[3] - c[1], c[2] - c[0]));
			assertEquals("angle " + angle, angle, (direction + 360) % 360, 0.01);
		}
		JSONArray thirty = ColorTool.gradientColorConverter("#ff0000", "#0000ff", "50", 30).getJSONArray("linearGradient");
		// At 30 degrees the end y is tan 30° = 0.5774 of the height.
		assertEquals("57.74%", thirty.get(3));
		// 360 is out of range, so no direction is written, but the stops still are; opacity "50"
		// becomes alpha 0.5.
		JSONObject outOfRange = ColorTool.gradientColorConverter("#ff0000", "#0000ff", "50", 360);
		assertNull(outOfRange.opt("linearGradient"));
		assertEquals("[1,\"rgba(0,0,255,0.5)\"]", outOfRange.getJSONArray("stops").getJSONArray(1).toString());
	}

	@Test
	public void colorsBecomeRgbOrRgba() {
		assertEquals("rgba(255,51,0,1)", ColorTool.hex2RGB("#ff3300", "100"));
		// An empty opacity gives rgb with no alpha, while "100" gives alpha 1.
		assertEquals("rgb(255,51,0)", ColorTool.hex2RGB("ff3300", ""));
		// a value of another length stays the white default; six characters that are no hex give black
		assertEquals("rgb(255,255,255)", ColorTool.hex2RGB("#f30", null));
		assertEquals("rgb(0,0,0)", ColorTool.hex2RGB("zzzzzz", null));
		assertEquals("rgba(255,0,0,0.5)", ColorTool.toRGB("rgb(255,0,0)", "50"));
		assertEquals("rgb(255,0,0)", ColorTool.toRGB("rgb(255,0,0)", null));
		assertEquals("rgba(255,0,255,0.5)", ColorTool.toRGB("rgba(255,0,255, 1)", "50"));
		// An opacity that is not a number gives alpha 0.0.
		assertEquals("rgba(255,0,0,0.0)", ColorTool.toRGB("rgb(255,0,0)", "x"));
		assertEquals("rgba(0,255,0,0.25)", ColorTool.toRGB("#00ff00", "25"));
	}
}
