/*
 * Static helpers for turning XML text or streams into DOM documents, writing nodes back out, and
 * reading or filling in elements and attributes. Parsing goes through one lazily built, hardened
 * DocumentBuilderFactory and a DocumentBuilder cached per thread. Serialising goes through lazily
 * cached transformer factories, either as a whole DOM tree or as SAX events fed to a
 * TransformerHandler. loadObject maps child elements onto a bean's one-argument setters by
 * reflection. Every checked XML failure is rethrown as QuararixException with
 * CommonErrorCode.XML_ERROR.
 */
package quararix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;

public class XmlUtility {
	private static final Logger log = Logger.getLogger(XmlUtility.class);
	/**
	 * DocumentBuilder is not thread-safe, so each thread gets its own, created on first use by
	 * getDocumentBuilder and kept until removeDocumentBuilderFromThread is called on that thread.
	 */
	private static ThreadLocal<DocumentBuilder> documentBuilder = new ThreadLocal<DocumentBuilder>();
	/**
	 * Built once by getDocumentBuilderFactory with external entities and DTD loading turned off;
	 * parseWithDTD and parseIgnoreDTD do not use it.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = null;
	private static TransformerFactory transFact = null;
	private static SAXTransformerFactory saxTransformerFactory = null;
	private XmlUtility(){		
	}	
	
	public static String save(Node doc) {
		StringWriter writer = new StringWriter();		
		save(doc, new StreamResult(writer));
		return writer.toString();
	}
	
	public static void save(Node doc, OutputStream os) {	
		save(doc, new StreamResult(os));
	}

	/**
	 * Uses a plain Transformer with no stylesheet, which copies the node unchanged to the result.
	 * The factory is cached, but a new Transformer is made on each call.
	 */
	protected static void save(Node doc, Result result) {
		try {
			if (transFact == null) {
				transFact = TransformerFactory.newInstance();
			}
			Transformer trans = transFact.newTransformer();
			trans.transform(new DOMSource(doc), result);
		} catch (TransformerConfigurationException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (TransformerException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		}
	}

	/**
	 * Returns null for null input rather than throwing. Trimming matters because an XML
	 * declaration preceded by any whitespace is a fatal parse error.
	 */
	public static Document parse(String xml) {
		if (xml == null) {
			return null;
		}
		return parseInputSource(new InputSource(new StringReader(xml.trim())));
	}

	public static Document parse(InputStream is) {
		return parseInputSource(new InputSource(is));
	}
	
	/**
	 * Parses on the calling thread's cached builder, so the same thread must not call this again
	 * from inside the same parse. IO, SAX and configuration failures and a NullPointerException
	 * raised while parsing all surface as QuararixException.
	 */
	public static Document parseInputSource(InputSource is) {
		try {
			return getDocumentBuilder().parse(is);
		} catch (ParserConfigurationException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (IOException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (SAXException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR
					, ex);
		} catch (NullPointerException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		}
	}
	
	/**
	 * On the first call on a thread, builds a builder from the shared factory and stores it in the
	 * ThreadLocal; later calls on that thread get the same instance back.
	 */
	private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder = documentBuilder.get();
		if(builder == null) {
			builder = getDocumentBuilderFactory().newDocumentBuilder();
			documentBuilder.set(builder);
		}
		return builder;
	}
	
	/**
	 * After this, the next parse or newDocument on this thread builds a fresh builder; clearing it
	 * lets a pooled thread drop the reference.
	 */
	public static void removeDocumentBuilderFromThread() {
		documentBuilder.remove();
	}
	
	/**
	 * The factory is created once and then reused by every thread, each of which builds its own
	 * builder from it.
	 */
	private static DocumentBuilderFactory getDocumentBuilderFactory() {
		if(documentBuilderFactory == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep the parser from resolving external entities and external DTDs
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ex) {
				// If the parser does not support a feature, the failure is only logged and the
				// factory is still used without that setting.
				log.warn(ex.getMessage(), ex);
			}
			factory.setXIncludeAware(false);
			documentBuilderFactory = factory;
		}		
		return documentBuilderFactory;
	}

	public static Document newDocument() {
		try {
			return getDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		}
	}
	
	/**
	 * Created once and cast, as it must be, to SAXTransformerFactory so it can hand out
	 * TransformerHandlers that turn SAX events into serialized output.
	 */
	private static SAXTransformerFactory getSAXTransformerFactory() {
		if(saxTransformerFactory == null) {
			saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		}
		
		return saxTransformerFactory;
	}
	
	/**
	 * The handler's transformer is an identity transformer, so SAX events sent to it are written
	 * to out as XML text.
	 */
	public static TransformerHandler newTransformerHandler(OutputStream out) {
		try {
			TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
			handler.setResult(new StreamResult(out));
			return handler;
		} catch (TransformerConfigurationException e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		}
	}
	
	/**
	 * Each entry is applied as an output property (for example OutputKeys.INDENT to "yes") before
	 * the result is set. A null map leaves the defaults in place.
	 */
	public static TransformerHandler newTransformerHandler(OutputStream out, Map<String,String> outputProperties) {
		try {
			TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
			if (outputProperties!=null) {
				for (String name : outputProperties.keySet()) {
					String value = outputProperties.get(name);
					handler.getTransformer().setOutputProperty(name, value);
				}
			}
			handler.setResult(new StreamResult(out));
			return handler;
		} catch (TransformerConfigurationException e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		}
	}

	/**
	 * Sets only the output encoding, such as "UTF-8", which is used both to encode the bytes
	 * written to out and in the XML declaration.
	 */
	public static TransformerHandler newTransformerHandler(OutputStream out, String encoding) {
		try {
			TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
			handler.getTransformer().setOutputProperty(
				OutputKeys.ENCODING, encoding);
			handler.setResult(new StreamResult(out));	
			return handler;
		} catch (TransformerConfigurationException e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		}
	}
	
	public static TransformerHandler newTransformerHandler(Writer writer) {
		try {
			TransformerHandler handler = getSAXTransformerFactory().newTransformerHandler();
			handler.setResult(new StreamResult(writer));
			return handler;
		} catch (TransformerConfigurationException e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, e);
		}
	}

	/**
	 * Searches only direct children, not deeper descendants, and returns the first element whose
	 * full node name, prefix included, equals name. So "ns:item" does not match "item". Returns
	 * null for a null parent or when nothing matches.
	 */
	public static Element getChildElementByTagName(Element parent, String name) {
		if(parent != null)
			for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
					return (Element)node;
				}
			}
		
		return null;
	}

	/**
	 * Same direct-child, exact-name match as getChildElementByTagName, but collects every match in
	 * document order. A null parent gives an empty list, never null.
	 */
	public static List<Node> getChildNodesByTagName(Element parent, String name) {
		List<Node> nodes = new ArrayList<Node>();
		
		if(parent != null)
			for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
					nodes.add(node);
				}
			}
		
		return nodes;
	}

	/**
	 * Matches by endsWith, so "item" finds "ns:item" but also "subitem"; the first such direct
	 * child wins.
	 */
	public static Element getChildElementByTagNameSuffix(Element parent, String name) {
		if(parent != null)
			for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().endsWith(name)) {
					return (Element)node;
				}
			}
		
		return null;
	}

	/**
	 * Returns "" both for a null element and for no match, so callers cannot tell a missing
	 * attribute from an empty one. DOM does not guarantee any attribute order, so if several names
	 * share the suffix, which one is returned is not fixed.
	 */
	public static String getAttributeByNameSuffix(Element element, String name) {
		if(element == null)
			return "";
		
		NamedNodeMap attrs = element.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if(attr.getNodeName().endsWith(name)) {
				return attr.getNodeValue();
			}
		}
		
		return "";
	}

	/**
	 * Looks up by qualified name, so the attribute is replaced, never duplicated. Local name, URI
	 * and type stay empty, and a call with any null argument does nothing.
	 */
	public static void addAttribute(AttributesImpl attrs, String qName, String value) {
		if(attrs == null || qName == null || value == null)
			return;
		
		int index = attrs.getIndex(qName);
		if(index == -1)
			attrs.addAttribute("", "", qName, "", value);
		else
			attrs.setAttribute(index, "", "", qName, "", value);
	}

	/**
	 * Writes the constant's name(); a null enum passes a null value, so no attribute is added.
	 */
	public static void addAttribute(AttributesImpl attrs, String name, Enum value) {
		XmlUtility.addAttribute(attrs, name, value == null? null : value.name());
	}

	/**
	 * Each child element's name is turned into a setter name, and the matching public one-argument
	 * setter is called with the element's text or contents converted to the parameter type. If any
	 * setter fails, the error is logged and that property is skipped. Returns obj, unchanged when
	 * element is null.
	 */
	public static Object loadObject(Element element, Object obj) {
		if(element == null)
			return obj;
		Class clz = obj.getClass();
		// The map is keyed by name alone, so when several public methods share a name only one of
		// them is kept.
		Method[] methods = clz.getMethods();
		Map<String,Method> map = new HashMap<String,Method>();
		for(Method method : methods) {
			map.put(method.getName(), method);
		}

		Node node = element.getFirstChild();
		for(;node != null;node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getNodeName();
				StringBuilder buff = new StringBuilder();
				buff.append("set");
				int lastIndex = 0;
				int index = -1;
				// Splits on hyphens and capitalises each part. For "max-pool-size": index 3 adds
				// "Max", lastIndex 4; index 8 adds "Pool", lastIndex 9; no further hyphen, so the
				// line below adds "Size", giving "setMaxPoolSize".
				do {
					index = name.indexOf('-', lastIndex);
					if(index < 0)
						break;
					buff.append(Character.toUpperCase(name.charAt(lastIndex))).append(name, lastIndex + 1, index);
					lastIndex = index + 1;
				}
				while(index >= 0);
				
				// The part after the last hyphen (or the whole name if there is none) is added
				// here. A name ending in a hyphen makes charAt throw
				// StringIndexOutOfBoundsException, which is outside the try and so leaves the
				// method.
				buff.append(Character.toUpperCase(name.charAt(lastIndex))).append(name, lastIndex + 1, name.length());
				Method method = map.get(buff.toString());
				if(method != null) {
					Class[] params = method.getParameterTypes();
					if(params.length == 1) {
						Class paramClz = params[0];
						try {
							// Empty or missing text skips the setter. Text that is not a number,
							// such as "abc", throws NumberFormatException, which is logged below.
							if(paramClz == int.class) {
								String text = XmlUtility.getTextContent(node);
								if( ! StringUtil.isNullOrEmpty(text)){
									Object value = Integer.valueOf(text);
									method.invoke(obj, new Object[]{value});
								}
							}
							else if(paramClz == String.class) {
								Object value = XmlUtility.getTextContent(node);
								method.invoke(obj, new Object[]{value});
							}
							else if(paramClz.isEnum()) {
								// Text is upper-cased before lookup, so "red" selects constant
								// RED. A name with no matching constant throws
								// IllegalArgumentException, which is caught and logged.
								Object value = Enum.valueOf(paramClz, XmlUtility.getTextContent(node).toUpperCase());
								method.invoke(obj, new Object[]{value});
							}
							else if(paramClz == Map.class) {
								// Each child element gives one entry from its key and value
								// attributes; a missing attribute reads as "", and a repeated key
								// keeps the later value.
								Map<String,String> mapValue = new HashMap<String,String>();
								for(Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
									if(childNode.getNodeType() == Node.ELEMENT_NODE) {
										Element childElement = (Element)childNode;
										String key = childElement.getAttribute("key");
										String value = childElement.getAttribute("value");
										mapValue.put(key, value);
									}
								}
								method.invoke(obj, new Object[]{mapValue});
							}
							else if(paramClz == List.class) {
								// Collects the text of each direct child element, in order,
								// whatever the child's name.
								List<String> values = new ArrayList<String>();
								for(Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
									if(childNode.getNodeType() == Node.ELEMENT_NODE) {
										Element childElement = (Element)childNode;
										String value = XmlUtility.getTextContent(childElement);
										values.add(value);
									}
								}
								method.invoke(obj, new Object[]{values});
							}
							else if(paramClz == boolean.class) {
								// Only "true", in any letter case, gives true; any other text,
								// empty included, gives false.
								Object value = Boolean.parseBoolean(XmlUtility.getTextContent(node));
								method.invoke(obj, new Object[]{value});								
							}
							else {
								// Any other type must have a public no-argument constructor. The
								// new instance is filled recursively from this element's children
								// before being passed to the setter.
								Object value = paramClz.newInstance();
								XmlUtility.loadObject((Element)node, value);
								method.invoke(obj, new Object[]{value});
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		
		return obj;
	}

	/**
	 * Uses DOM Level 3 getTextContent when the runtime DOM provides it. Older DOM implementations
	 * throw a linkage error instead, and the fallback below is used.
	 */
	public static String getTextContent(Node element) {
		if(element == null)
			return null;
		try {
			return element.getTextContent();
		} catch (AbstractMethodError e) {	
			// Fallback reads only direct text and CDATA children, not text nested in child
			// elements, so it can return less than getTextContent would for mixed content.
			StringBuilder buff = new StringBuilder();
			for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {				
				if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
		 			buff.append(node.getNodeValue());
				}
			}
			return buff.toString();
		} catch (NoSuchMethodError e) {
			StringBuilder buff = new StringBuilder();
			for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {				
				if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
		 			buff.append(node.getNodeValue());
				}
			}
			return buff.toString();
		}
	}

	/**
	 * Nodes whose text is null are left out, so the result can be shorter than the input. A null
	 * list gives an empty list.
	 */
	public static List<String> getTextContents(List<Node> nodes) {
		List<String> contents = new ArrayList<String>();
		if(nodes != null)
			for(Node node : nodes) {
				String content = XmlUtility.getTextContent(node);
				if(content != null)
					contents.add(content);
			}
		return contents;
	}

	/**
	 * Replaces all existing children of the element with a single text node holding textContent.
	 */
	public static void setTextContent(Element element, String textContent) {
		try {
	        element.setTextContent(textContent);
		} catch (AbstractMethodError e) {
	        /* DOM Level 2 */
	        while (element.hasChildNodes())
	            element.removeChild(element.getFirstChild());

	        // The text node must be made by the element's own document, or appendChild would
	        // reject it.
	        Text text = element.getOwnerDocument().createTextNode(textContent);
	        element.appendChild(text);
		} catch (NoSuchMethodError e) {
	        /* DOM Level 2 */
	        while (element.hasChildNodes())
	            element.removeChild(element.getFirstChild());

	        Text text = element.getOwnerDocument().createTextNode(textContent);
	        element.appendChild(text);
		}
	}

	/**
	 * Uses a new builder rather than the shared hardened factory, and resolves every external
	 * reference, whatever its public or system id, to the caller's dtdStream.
	 */
	public static Document parseWithDTD(InputStream xmlStream, final InputStream dtdStream) {
		try {
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) 
						throws SAXException, java.io.IOException {
					InputSource in = new InputSource(dtdStream);
					in.setPublicId(publicId);
					in.setSystemId(systemId);
					return in;
				}
			});

			// Warnings, recoverable errors and fatal errors all become QuararixException, so any
			// problem the parser reports stops the parse.
			builder.setErrorHandler(new ErrorHandler() {
				public void error(SAXParseException exception) throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}

				public void fatalError(SAXParseException exception)
						throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}

				public void warning(SAXParseException exception)
						throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}
			});
			
			InputSource in = new InputSource(xmlStream);
			// The XML input is given a fixed system id, which the parser reports as its location;
			// the resolver above ignores it.
			in.setSystemId("extension");
			return builder.parse(in);
		} catch (ParserConfigurationException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (IOException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (SAXException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR
					, ex);
		} catch (NullPointerException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		}
	}

	/**
	 * Every external entity or DTD is resolved to a stub holding only an XML declaration, so the
	 * parser fetches nothing and sees an empty DTD. Any parser report still aborts through the
	 * handler below.
	 */
	public static Document parseIgnoreDTD(InputStream xmlStream) {
		try {
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) 
						throws SAXException, java.io.IOException {
					return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
				}
			});

			builder.setErrorHandler(new ErrorHandler() {
				public void error(SAXParseException exception) throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}

				public void fatalError(SAXParseException exception)
						throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}

				public void warning(SAXParseException exception)
						throws SAXException {
					throw new QuararixException(CommonErrorCode.XML_ERROR, exception);
				}
			});
			
			InputSource in = new InputSource(xmlStream);
			return builder.parse(in);
		} catch (ParserConfigurationException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (IOException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		} catch (SAXException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR
					, ex);
		} catch (NullPointerException ex) {
			throw new QuararixException(
					CommonErrorCode.XML_ERROR, ex);
		}
	}

	/**
	 * A new StAX factory is made on each call, with external entity support off, so entity
	 * references are not fetched. The returned reader pulls events lazily, and syntax errors may
	 * only show up as the caller reads.
	 */
	public static XMLEventReader parseToXMLEventReader(String xml) {		
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			return factory.createXMLEventReader(new StringReader(xml));
		} catch (FactoryConfigurationError ex) {
			throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
		} catch (XMLStreamException ex) {
			throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
		}
	}

	/**
	 * Same settings as the String variant. Since no encoding is given, the parser works it out
	 * from the stream's bytes and XML declaration.
	 */
	public static XMLEventReader parseToXMLEventReader(InputStream in) {		
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			return factory.createXMLEventReader(in);
		} catch (FactoryConfigurationError ex) {
			throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
		} catch (XMLStreamException ex) {
			throw new QuararixException(CommonErrorCode.XML_ERROR, ex);
		}
	}
	
}
