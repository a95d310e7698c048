/*
 * Adapts a JspWriter to WebLogic's ByteWriter interface: write ignores the byte array and sends
 * only the text, and the encoding setter does nothing.
 */
package quararix.freequery.util;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import weblogic.servlet.jsp.ByteWriter;

/**
 * 将ByteWriter的写入转给JspWriter，只写出字符串内容
 */
public class FakeByteWriter implements ByteWriter {

	private JspWriter writer;
	
	public FakeByteWriter(JspWriter writer) {
		this.writer = writer;
	}
	
	public void setInitCharacterEncoding(String encoding, boolean forcedEncoding) {
	}

	public void write(byte[] bytes, String text) throws IOException {
		writer.write(text);
	}

}
