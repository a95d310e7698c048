package quararix.olap.meta;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;

/**
 * The OLAP parameter of a report as the code builds it from the cube's parameter, writes it into the
 * report's XML and reads it back (a public parameter keeps its own definition), with a value stored
 * under another member type.
 */
public class OutputOlapParameterTest {
	private static Document doc() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** A public parameter of that type that reads the node. */
	private static OutputOlapParameter read(Element node, String type) {
		// The type is set before initFrom because, for a node marked isPublic, the value is
		// converted to this type, not to the node's.
		OutputOlapParameter param = new OutputOlapParameter(null);
		param.setId("P1");
		param.setType(type);
		param.initFrom(node);
		return param;
	}

	@Test
	public void aParameterOfACubeIsWrittenAndReadBack() throws Exception {
		Cube cube = new Cube();
		cube.setAlias("Sales");
		OlapParameter param = new OlapParameter();
		param.setId("P1");
		param.setName("year");
		param.setAlias("Year");
		param.setType("Member");
		param.setCube(cube);
		param.setDisplayWidth(120);
		param.setDefaultType(ParamExprType.MDX);
		param.setDefaultValue("[Time].[2024]");
		param.setStandbyType(ParamExprType.CONSTLIST);
		param.setComponentType(ComponentType.OLAPMEMBERPARAM);
		OutputOlapParameter output = new OutputOlapParameter(null, param);
		// the report's own parameter: its whole definition is written
		output.setPublicParam(false);
		output.setUseDefaultValue(false);
		output.setCurrentValue("[Time].[2025]");

		// Only the id is set, because a parameter that is not public writes its whole definition
		// and reads everything else back from the node.
		OutputOlapParameter read = new OutputOlapParameter(null);
		read.setId("P1");
		read.initFrom(output.toXmlNode(doc()));
		assertEquals("Year", read.getAlias());
		assertEquals("Member", read.getType());
		assertEquals(120, read.getDisplayWidth());
		assertEquals(ParamExprType.MDX, read.getDefaultType());
		assertEquals(ComponentType.OLAPMEMBERPARAM, read.getComponentType());
		// no display value: the value shows itself
		assertEquals("[Time].[2025]", read.getValue());
		assertEquals("[Time].[2025]", read.getDisplayValue());
	}

	@Test
	public void aValueStoredUnderTheOtherTypeIsConverted() throws Exception {
		Element node = doc().createElement("parameter");
		node.setAttribute("isPublic", "true");
		node.setAttribute("useDefaultValue", "false");
		node.setAttribute("type", "MemberSet");
		// A MemberSet value is a JSON array. Read as a Member, only the first element "a" and the
		// first display part "A" are kept.
		node.setAttribute("currentValue", "[\"a\",\"b\"]");
		node.setAttribute("currentDisplayValue", "A,B");
		OutputOlapParameter member = read(node, "Member");
		assertEquals("a", member.getValue());
		assertEquals("A", member.getDisplayValue());

		node.setAttribute("type", "Member");
		node.setAttribute("currentValue", "a");
		OutputOlapParameter set = read(node, "MemberSet");
		// In the other direction, the single member "a" becomes the one-element array ["a"].
		assertEquals("[\"a\"]", set.getValue());
	}
}
