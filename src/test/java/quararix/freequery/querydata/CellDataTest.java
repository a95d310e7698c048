/*
 * Checks CellData's typed setters and getters and how a cell's type changes what its getters
 * return. It also covers null handling, Base64 text for byte values, and equality and hashing that
 * ignore the display value.
 */
package quararix.freequery.querydata;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import quararix.util.ValueType;

public class CellDataTest {

	@Test
	public void typedValuesConvertThroughTheType() {
		CellData cell = new CellData();
		cell.setDoubleValue(5.0);
		assertEquals(ValueType.DOUBLE, cell.getType());
		// a DOUBLE cell retyped to INTEGER reads as the whole number (Oracle integer parameters)
		cell.setType(ValueType.INTEGER);
		// The stored value stays the double 5.0, but getIntValue converts it through INTEGER to 5.
		assertEquals(5, cell.getIntValue());
		assertEquals("5.0", String.valueOf(cell.getValue()));

		// Setting a java.sql.Date sets the type to DATE.
		cell.setValue(java.sql.Date.valueOf("2020-01-02"));
		assertEquals(ValueType.DATE, cell.getType());
		assertNotNull(cell.getDateValue());
		cell.setValue(null);
		assertTrue(cell.isNull());

		cell.setByteArrayValue(new byte[] { 1, 2 });
		// The bytes {1, 2} read as the Base64 text "AQI=".
		assertEquals("AQI=", cell.getStringValue());
	}

	@Test
	public void aValueSetAfterNullIsNoLongerNull() {
		CellData cell = new CellData();
		cell.setValue(null);
		// The null flag must clear when a real value follows; the cell then equals one that only
		// ever held "x".
		cell.setValue("x");
		assertFalse(cell.isNull());
		CellData fresh = new CellData();
		fresh.setValue("x");
		assertEquals(fresh, cell);
	}

	@Test
	public void equalCellsCountOnceWhateverTheirDisplay() {
		CellData a = new CellData();
		a.setStringValue("x");
		a.setDisplayValue("X");
		// b differs from a only in its display value, so the set keeps one of them; c's integer 1
		// adds the second element.
		CellData b = a.clone();
		b.setDisplayValue("other");
		CellData c = new CellData();
		c.setIntValue(1);
		Set<CellData> set = new HashSet<CellData>();
		set.add(a);
		set.add(b);
		set.add(c);
		assertEquals(2, set.size());
	}
}
