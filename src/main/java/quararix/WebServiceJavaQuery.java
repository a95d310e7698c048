/*
 * Reads a WSDL document, finds one operation by its local name, and turns that operation's input
 * and output schema elements into query parameters and output columns. It then calls the operation
 * over SOAP and turns the response into rows of a grid. The config values "URL" and "method"
 * arrive through loadConfigs or the setters. init parses the WSDL once and fills every field from
 * soapAction to endpointURL. setParameterValue collects the argument values. loadData relies on
 * those parsed fields, so init (or getParameters / getOutputFields) must run before getRowCount or
 * getGridData, which call the service again on every call.
 */
package quararix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.impl.llom.factory.OMXMLBuilderFactory;
import org.apache.axiom.om.util.Base64;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.databinding.typemapping.SimpleTypeMapper;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.java2wsdl.TypeTable;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.axis2.util.StreamWrapper;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class WebServiceJavaQuery implements IJavaQueryData.ISimpleData {
	/**
	 * Only the keys "URL" and "method" are read by init, but every key is kept and written back by
	 * saveConfigs.
	 */
	private Map<String, String> configValues = new HashMap<String, String>();
	/**
	 * Keyed by parameter id; loadData looks values up by the local part of each input QName, so
	 * ids must match element names.
	 */
	private Map<String, String> paramValues = new HashMap<String, String>();
	private String soapAction;
	private QName opName;
	private List<JavaQueryParameter> params;
	private List<QName> paramQNames;
	private List<JavaQueryOutputField> resultFields;
	/**
	 * True when parseType found an optional unbounded element in the output type; the response is
	 * then read as one row per repeated element.
	 */
	private boolean array;
	/**
	 * Set when the repeated element has a simple type, so each row is a single "value" cell;
	 * either the input parse or the output parse can set it.
	 */
	private boolean simple;
	private GridData gridData;
	private String endpointURL;

	@Override
	public void loadConfigs(String configs) {
		// Clears all earlier config values and takes every JSON key, reading each value as a
		// string.
		JSONObject json = JSONObject.fromString(configs);
		Iterator it = json.keys();
		configValues.clear();
		while (it.hasNext()) {
			String key = it.next().toString();
			configValues.put(key, json.getString(key));
		}
	}

	@Override
	public String saveConfigs() {
		return JSONObject.fromMap(configValues).toString();
	}

	@Override
	public List<JavaQueryConfig> getConfigs() {
		List<JavaQueryConfig> configs = new ArrayList<JavaQueryConfig>();
		JavaQueryConfig config = new JavaQueryConfig();
		config.setName("URL");
		// The alias is "WSDL" followed by the localized text for "Address".
		config.setAlias(new StringBuilder().append("WSDL").append(StringUtil.getLanguageValue("Address")).toString());
		config.setNotNull(true);
		if (configValues != null) {
			config.setValue(configValues.get("URL"));
		}
		configs.add(config);

		config = new JavaQueryConfig();
		config.setName("method");
		config.setAlias(StringUtil.getLanguageValue("Methodname"));
		config.setNotNull(true);
		if (configValues != null) {
			config.setValue(configValues.get("method"));
		}
		configs.add(config);
		return configs;
	}

	@Override
	public void setConfigValue(String key, String value) {
		configValues.put(key, value);
	}

	@Override
	public void setConfigValues(Map<String, String> configValues) {
		// Merges into the current values; keys absent from the argument are kept.
		this.configValues.putAll(configValues);
	}

	@Override
	public void init() {
		try {
			// A non-null params means an earlier parse already found the input element. If the
			// operation was never found, params stays null and the WSDL is parsed again on each
			// call.
			if (params != null) {
				return;
			}
			String url = configValues.get("URL");
			String method = configValues.get("method");
			// Without both values nothing is parsed, and the getters return null.
			if (url != null && method != null) {
				parseWebService(url, method);
			}
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
	}

	/**
	 * Scans every binding operation of every endpoint of every service and stops at the first
	 * operation whose local name equals method. The endpoint URL comes from the service's default
	 * endpoint name, not from the endpoint being scanned.
	 */
	private void parseWebService(String wsdl, String method) throws Exception {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.importDocuments", true);
		Definition definition = reader.readWSDL(wsdl);
		WSDL11ToAllAxisServicesBuilder builder = new WSDL11ToAllAxisServicesBuilder(definition, null);
		List<AxisService> services = builder.populateAllServices();
		for (AxisService service : services) {
			Map<String, AxisEndpoint> endpoints = service.getEndpoints();
			for (AxisEndpoint endpoint : endpoints.values()) {
				AxisBinding binding = endpoint.getBinding();
				Iterator<AxisBindingOperation> it = binding.getChildren();
				while (it.hasNext()) {
					AxisBindingOperation bindingOperation = it.next();
					AxisOperation axisOperation = bindingOperation.getAxisOperation();
					if (axisOperation.getName().getLocalPart().equals(method)) {
						soapAction = axisOperation.getSoapAction();
						opName = axisOperation.getName();
						endpointURL = service.getEndpoints().get(service.getEndpointName()).getEndpointURL();
						// The "In" and "Out" message labels give the wrapper element QNames of the
						// request and the response.
						QName in = axisOperation.getMessage("In").getElementQName();
						QName out = axisOperation.getMessage("Out").getElementQName();
						// The first schema that defines the input element wins; its type is taken
						// to be complex.
						for (XmlSchema schema : service.getSchema()) {
							XmlSchemaElement inElement = schema.getElementByName(in);
							if (inElement != null) {
								// 参数
								params = new ArrayList<JavaQueryParameter>();
								paramQNames = new ArrayList<QName>();
								parseType(service, (XmlSchemaComplexType) inElement.getSchemaType(), true);
								break;
							}
						}
						for (XmlSchema schema : service.getSchema()) {
							XmlSchemaElement outElement = schema.getElementByName(out);
							if (outElement != null) {
								// 返回值
								resultFields = new ArrayList<JavaQueryOutputField>();
								// The return value tells whether the output holds an unbounded
								// repeated element.
								array = parseType(service, (XmlSchemaComplexType) outElement.getSchemaType(), false);
								break;
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Walks the sequence of a complex type. A simple item becomes one entry named after the
	 * element. For a complex item, the first optional unbounded sub-element marks an array and
	 * returns true at once, while single-occurrence sub-elements are flattened into entries.
	 * Example: an item "return" whose sequence holds "string" (xs:string, minOccurs 0, unbounded)
	 * adds one STRING entry "value", sets simple, and returns true. It returns false when there is
	 * no sequence or no unbounded child.
	 */
	private boolean parseType(AxisService service, XmlSchemaComplexType complexType, boolean isParams) {
		XmlSchemaSequence sequence = (XmlSchemaSequence) complexType.getParticle();
		if (sequence == null) {
			return false;
		}
		XmlSchemaObjectCollection items = sequence.getItems();
		for (int i = 0; i < items.getCount(); i++) {
			XmlSchemaElement item = (XmlSchemaElement) items.getItem(i);
			XmlSchemaType itemType = item.getSchemaType();
			if (itemType instanceof XmlSchemaSimpleType) {
				ValueType type = simpleTypeToValueType(itemType.getName());
				if (isParams) {
					// QNames are recorded only for direct simple items, so loadData sends values
					// only for parameters found at this level.
					paramQNames.add(item.getQName());
					params.add(new JavaQueryParameter(item.getName(), item.getName(), item.getName(), item.getName(),
							type, false));
				} else {
					//返回列
					resultFields.add(new JavaQueryOutputField(item.getName(), item.getName(), item.getName(), item
							.getName(), type, null));
				}
			} else if (itemType instanceof XmlSchemaComplexType) {
				//判断是否是数组
				XmlSchemaSequence itemSequence = (XmlSchemaSequence) (((XmlSchemaComplexType) itemType).getParticle());
				XmlSchemaObjectCollection subItems = itemSequence.getItems();
				for (int j = 0; j < subItems.getCount(); j++) {
					XmlSchemaElement subItem = (XmlSchemaElement) subItems.getItem(j);
					// maxOccurs "unbounded" is stored as Long.MAX_VALUE.
					if (subItem.getMinOccurs() == 0 && subItem.getMaxOccurs() == Long.MAX_VALUE) {
						XmlSchemaType subItemSchemaType = subItem.getSchemaType();
						// A type referenced by name rather than declared inline is looked up
						// across all schemas of the service.
						if (subItemSchemaType == null) {
							for (XmlSchema schema : service.getSchema()) {
								subItemSchemaType = schema.getTypeByName(subItem.getSchemaTypeName());
								if (subItemSchemaType != null) {
									break;
								}
							}
						}
						if (subItemSchemaType instanceof XmlSchemaSimpleType) {
							simple = true;
							ValueType type = simpleTypeToValueType(subItemSchemaType.getName());
							if (isParams) {
								params
										.add(new JavaQueryParameter("value", "value", "value", "value", type, false));
							} else {
								resultFields.add(new JavaQueryOutputField("value", "value", "value", "value", type,
										null));
							}
						} else {
							// Recurses into the repeated element's complex type to take its fields
							// as the row columns; the recursive result is ignored.
							parseType(service, (XmlSchemaComplexType) subItemSchemaType, isParams);
						}
						// Returning here skips any remaining sub-elements and top-level items.
						return true;
					} else if (subItem.getMaxOccurs() == 1) {
						XmlSchemaType subItemSchemaType = subItem.getSchemaType();
						ValueType type = simpleTypeToValueType(subItemSchemaType.getName());
						if (isParams) {
							params.add(new JavaQueryParameter(subItem.getName(), subItem.getName(), subItem.getName(),
									subItem.getName(), type, false));
						} else {
							resultFields.add(new JavaQueryOutputField(subItem.getName(), subItem.getName(), subItem
									.getName(), subItem.getName(), type, null));
						}
					}
				}
			} else {
				// Any other item type, including null, is rejected with its string form.
				throw new IllegalArgumentException(String.valueOf(itemType));
			}
		}
		return false;
	}

	/**
	 * Maps XML Schema simple type local names; "boolean" is kept as a string. Any other name, e.g.
	 * "float", raises an error whose detail is "float unknown".
	 */
	private ValueType simpleTypeToValueType(String name) {
		if (name.equals("string") || name.equals("boolean")) {
			return ValueType.STRING;
		} else if (name.equals("int")) {
			return ValueType.INTEGER;
		} else if (name.equals("double")) {
			return ValueType.DOUBLE;
		} else if (name.equals("long")) {
			return ValueType.LONG;
		} else {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR).setDetail(name + " unknown");
		}
	}

	@Override
	public List<JavaQueryParameter> getParameters() {
		init();
		return params;
	}

	@Override
	public List<JavaQueryOutputField> getOutputFields() {
		init();
		return resultFields;
	}

	@Override
	public void setParameterValue(String id, String value, String displayValue) {
		// Removes one pair of surrounding single quotes, e.g. "'abc'" becomes "abc".
		if (value.startsWith("'") && value.endsWith("'")) {
			value = value.substring(1, value.length() - 1);
		}
		paramValues.put(id, value);
	}

	@Override
	public int getRowCount() {
		// Each call sends the request and rebuilds the grid.
		loadData();
		return gridData.getRowsCount();
	}

	/**
	 * Builds an RPC client, points it at the parsed endpoint and SOAP action, and sends the
	 * request built from paramValues. It then turns the response into gridData, with headers taken
	 * from resultFields and typed cells.
	 */
	private void loadData() {
		RPCServiceClient client = null;
		try {
			client = new RPCServiceClient();
			ConfigurationContext configurationContext = client.getServiceContext().getConfigurationContext();
			// An HttpClient cached in the configuration context under "CACHED_HTTP_CLIENT" is
			// reused. When it is absent, one is created with a pool of 100 connections per host
			// and 1000 in total, and a 30 second wait for a pooled connection.
			HttpClient httpClient = (HttpClient) configurationContext.getProperty("CACHED_HTTP_CLIENT");
			if (httpClient == null) {
				HttpConnectionManager connManager = new MultiThreadedHttpConnectionManager();
				connManager.getParams().setDefaultMaxConnectionsPerHost(100);
				connManager.getParams().setMaxTotalConnections(1000);
				httpClient = new HttpClient(connManager);
				HttpClientParams clientParams = new HttpClientParams();
				clientParams.setConnectionManagerTimeout(30 * 1000L);
				httpClient.setParams(clientParams);
				configurationContext.setProperty("CACHED_HTTP_CLIENT", httpClient);
			}
			Options options = client.getOptions();
			options.setTo(new EndpointReference(endpointURL));
			options.setAction(soapAction);
			// Values are ordered as paramQNames; a missing value stays null and is sent as an
			// element with no value.
			Object[] values = new Object[paramQNames.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = paramValues.get(paramQNames.get(i).getLocalPart());
			}
			OMElement omElement = getOMElement(opName, values, paramQNames.toArray(new QName[paramQNames.size()]),
					false, null);
			OMElement ret = client.sendReceive(omElement);
			// The response wrapper's first child element is the result, e.g.
			// <getXResponse><return>...</return></getXResponse> gives the return element.
			OMElement result = ret.getFirstElement();
			List<List<CellData>> datas = new ArrayList<List<CellData>>();
			gridData = new GridData();
			List<String> headers = new ArrayList<String>();
			// Header order matches resultFields, and a cell's index in its row picks its field
			// type.
			for (JavaQueryOutputField f : resultFields) {
				headers.add(f.getName());
			}
			gridData.setStringHeaders(headers);
			gridData.setData(datas);
			if (array) {
				// Every element child of the result becomes one row; text and other nodes are
				// skipped.
				for (OMNode item = result.getFirstOMChild(); item != null; item = item.getNextOMSibling()) {
					if (item instanceof OMElement) {
						if (simple) {
							String text = getNodeText((OMElement) item);
							List<CellData> row = new ArrayList<CellData>();
							// The row is empty here, so the cell takes the first field's type.
							CellData cell = createCellData(row.size(), text);
							row.add(cell);
							datas.add(row);
						} else {
							List<CellData> row = new ArrayList<CellData>();
							datas.add(row);
							for (OMNode child = ((OMElement) item).getFirstOMChild(); child != null; child = child
									.getNextOMSibling()) {
								if (child instanceof OMElement) {
									String text = getNodeText((OMElement) child);
									CellData cell = createCellData(row.size(), text);
									row.add(cell);
								}
							}
							// When an item has no element children, the text nodes directly under
							// the outer result, not under the item, fill the row.
							if (row.size() == 0) {
								for (OMNode child = result.getFirstOMChild(); child != null; child = child
										.getNextOMSibling()) {
									if (child instanceof OMText) {
										CellData cell = createCellData(row.size(), ((OMText) child).getText());
										row.add(cell);
									}
								}
							}
						}
					}
				}
			} else {
				// A non-array result gives exactly one row, built from its element children in
				// order.
				List<CellData> row = new ArrayList<CellData>();
				datas.add(row);
				for (OMNode child = result.getFirstOMChild(); child != null; child = child.getNextOMSibling()) {
					if (child instanceof OMElement) {
						String text = getNodeText((OMElement) child);
						CellData cell = createCellData(row.size(), text);
						row.add(cell);
					}
				}
				// A result holding only text, e.g. <return>42</return>, becomes one cell parsed
				// with the first field's type.
				if (row.size() == 0) {
					for (OMNode child = result.getFirstOMChild(); child != null; child = child.getNextOMSibling()) {
						if (child instanceof OMText) {
							CellData cell = createCellData(row.size(), ((OMText) child).getText());
							row.add(cell);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including number parsing in createCellData, is wrapped in a
			// QuararixException.
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} finally {
			try {
				// Transport and client cleanup run even after a failure; any exception they throw
				// is ignored.
				client.cleanupTransport();
				client.cleanup();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses column index i to pick the output field's type and parses text to match, e.g. "12" for
	 * an INTEGER field gives setIntValue(12). Non-numeric text for a numeric field throws
	 * NumberFormatException, and an index past the last field throws IndexOutOfBoundsException.
	 */
	private CellData createCellData(int i, String text) {
		CellData cell = new CellData();
		switch (resultFields.get(i).getDataType()) {
		case STRING:
			cell.setStringValue(text);
			break;
		case INTEGER:
			cell.setIntValue(Integer.parseInt(text));
			break;
		case DOUBLE:
			cell.setDoubleValue(Double.parseDouble(text));
			break;
		case LONG:
			cell.setLongValue(Long.parseLong(text));
			break;
		}
		return cell;
	}

	private String getNodeText(OMElement item) {
		StringBuilder buff = new StringBuilder();
		// Only direct text children are joined; text inside nested elements is ignored, and an
		// empty element gives "".
		for (OMNode child = item.getFirstOMChild(); child != null; child = child.getNextOMSibling()) {
			if (child instanceof OMText) {
				buff.append(((OMText) child).getText());
			}
		}
		return buff.toString();
	}

	@Override
	public GridData getGridData(int from, int count) {
		loadData();
		// Sends the request again, then returns rows from..from+count of the new grid.
		return gridData.getSubGridData(from, count);
	}

	@Override
	public void close() {

	}

	/**
	 * Builds a flat list of alternating name and value entries, one pair per argument. That list
	 * is streamed as an element named opName by ADBXMLStreamReaderImpl and built into an Axiom
	 * tree with the SOAP 1.1 factory. Example: opName getX with args {"5"} and part name q gives
	 * the pair [q, "5"], i.e. getX with a child q holding 5. argCount advances only for non-null
	 * arguments, so generated names skip nulls.
	 */
	public static OMElement getOMElement(QName opName, Object[] args, QName[] partName, boolean qualifed,
			TypeTable typeTable) {
		ArrayList objects = new ArrayList();
		int argCount = 0;
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// A null argument keeps its pair so that position, with a null value.
			if (arg == null) {
				// handle the null argument
				if (partName == null) {
					objects.add("item" + argCount);
				} else {
					objects.add(partName[i]);
				}
				objects.add(arg);
			} else {
				// Object[] handling
				if (arg instanceof Object[]) {
					// An array is expanded only when there are no part names. Each element gets
					// the name "item" plus the current argCount, which does not advance inside
					// this loop.
					if (partName == null) {
						Object[] array = (Object[]) arg;
						for (int j = 0; j < array.length; j++) {
							Object o = array[j];
							if (o == null) {
								objects.add("item" + argCount);
								objects.add(o);
							} else if (SimpleTypeMapper.isSimpleType(o)) {
								objects.add("item" + argCount);
								objects.add(SimpleTypeMapper.getStringValue(o));
							} else {
								objects.add(new QName("item" + argCount));
								if (o instanceof OMElement) {
									OMFactory fac = OMAbstractFactory.getOMFactory();
									OMElement wrappingElement;
									if (partName == null) {
										wrappingElement = fac.createOMElement("item" + argCount, null);
										wrappingElement.addChild((OMElement) o);
									} else {
										wrappingElement = fac.createOMElement(partName[i], null);
										wrappingElement.addChild((OMElement) o);
									}
									objects.add(wrappingElement);
								} else {
									objects.add(o);
								}
							}
						}
					} else {
						// With part names, the whole array is passed as one value under its part
						// name.
						objects.add(partName[i]);
						objects.add(arg);
					}
				} else {
					// Values that SimpleTypeMapper treats as simple are sent as their string form.
					if (SimpleTypeMapper.isSimpleType(arg)) {
						if (partName == null) {
							objects.add("arg" + argCount);
						} else {
							objects.add(partName[i]);
						}
						objects.add(SimpleTypeMapper.getStringValue(arg));
					} else {
						if (partName == null) {
							objects.add(new QName("arg" + argCount));
						} else {
							objects.add(partName[i]);
						}
						// An OMElement argument is wrapped in an element named after its part so
						// it nests under that name.
						if (arg instanceof OMElement) {
							OMFactory fac = OMAbstractFactory.getOMFactory();
							OMElement wrappingElement;
							if (partName == null) {
								wrappingElement = fac.createOMElement("arg" + argCount, null);
								wrappingElement.addChild((OMElement) arg);
							} else {
								wrappingElement = fac.createOMElement(partName[i], null);
								wrappingElement.addChild((OMElement) arg);
							}

							objects.add(wrappingElement);
						} else {
							if (arg instanceof byte[]) {
								// Byte arrays are sent as Base64 text.
								objects.add(Base64.encode((byte[]) arg));
							} else if (SimpleTypeMapper.isDataHandler(arg.getClass())) {
								OMFactory fac = OMAbstractFactory.getOMFactory();
								OMElement wrappingElement;
								if (partName == null) {
									wrappingElement = fac.createOMElement("arg" + argCount, null);
								} else {
									wrappingElement = fac.createOMElement(partName[i], null);
								}
								OMText text = fac.createOMText(arg, true);
								wrappingElement.addChild(text);
								objects.add(wrappingElement);
							} else {
								objects.add(arg);
							}
						}
					}
				}
				argCount++;
			}
		}

		// The reader walks the name/value pairs as children of opName, qualified or not as
		// requested.
		XMLStreamReader xr = new ADBXMLStreamReaderImpl(opName, objects.toArray(), null, typeTable, qualifed);

		StreamWrapper parser = new StreamWrapper(xr);

		StAXOMBuilder stAXOMBuilder = OMXMLBuilderFactory.createStAXOMBuilder(OMAbstractFactory.getSOAP11Factory(),
				parser);

		return stAXOMBuilder.getDocumentElement();
	}

}
