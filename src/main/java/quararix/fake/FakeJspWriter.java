/*
 * JspWriter that passes each print, println, write, flush and close straight to a PrintWriter,
 * with no buffer of its own.
 */
package quararix.fake;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

class FakeJspWriter  extends JspWriter {
	private PrintWriter writer;
	public FakeJspWriter(PrintWriter writer)
	{
		// The 4096 and false are only what getBufferSize and isAutoFlush report; nothing is held
		// here, so output reaches the writer at once.
		super(4096, false);
		this.writer = writer;
	}
	/**
	 * With nothing buffered here, clearing has nothing to discard; text already sent to the
	 * PrintWriter stays.
	 */
	public void clear() throws IOException 
	{
	}

	public void clearBuffer() throws IOException 
	{
	}

	public void close() throws IOException
	{
		writer.close();
	}

	public void flush() throws IOException 
	{
		writer.flush();
	}

	/**
	 * Reports no free buffer space, in line with keeping no real buffer despite the 4096 given to
	 * the constructor.
	 */
	public int getRemaining()
	{
		return 0;
	}

	/**
	 * Uses PrintWriter.println, so the line separator is the platform's.
	 */
	public void newLine() throws IOException 
	{
		writer.println();
	}

	public void print(boolean b) throws IOException 
	{
		writer.print(b);
	}

	public void print(char c) throws IOException 
	{
		writer.print(c);
	}

	public void print(int i) throws IOException 
	{
		writer.print(i);
	}

	public void print(long l) throws IOException
	{
		writer.print(l);
	}

	public void print(float f) throws IOException 
	{
		writer.print(f);
	}

	public void print(double d) throws IOException 
	{
		writer.print(d);
	}

	public void print(char[] s) throws IOException
	{
		writer.print(s);
	}

	public void print(String s) throws IOException
	{
		writer.print(s);
	}

	public void print(Object obj) throws IOException
	{
		writer.print(obj);
	}

	public void println() throws IOException
	{
		writer.println();
	}

	public void println(boolean x) throws IOException 
	{
		writer.println(x);
	}

	public void println(char x) throws IOException 
	{
		writer.println(x);
	}

	public void println(int x) throws IOException 
	{
		writer.println(x);
	}

	public void println(long x) throws IOException 
	{
		writer.println(x);
	}

	public void println(float x) throws IOException 
	{
		writer.println(x);
	}

	public void println(double x) throws IOException 
	{
		writer.println(x);
	}

	public void println(char[] x) throws IOException 
	{
		writer.println(x);
	}

	public void println(String x) throws IOException 
	{
		writer.println(x);
	}

	public void println(Object x) throws IOException 
	{
		writer.println(x);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		writer.write(cbuf, off, len);
	}

}
