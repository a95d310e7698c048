/*
 * Serves rows from a local comma-separated text file, read forward only. The constructor registers
 * two required settings, the file path and the charset, in a fixed order. init reads the first
 * line as column names, infers each column's type from the first data row, and then reopens the
 * file just past the header. getGridData reads forward from the shared reader and counts consumed
 * rows in currentLine, reopening when an earlier row is requested. close releases the reader.
 */
package quararix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CommonUtil;
import quararix.util.DateUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 读取本地csv文件的SimpleData实现.
 */
public class CSVJavaQuery implements IJavaQueryData.ISimpleData {
    /**
     * Labels are localized for the locale of the current request. The order of the two addConfig
     * calls sets the LinkedHashMap order, so getConfigs and saveConfigs always list FileName
     * before Encoding.
     */
    public CSVJavaQuery() {
        Locale userLocale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
        addConfig("FileName", StringUtil.replaceLanguage("${Filename}", userLocale),
                StringUtil.replaceLanguage("${EnterAFileName}", userLocale), "test.csv", true);
        addConfig("Encoding", StringUtil.replaceLanguage("${Encoding}", userLocale),
                StringUtil.replaceLanguage("${EncodingMethod}", userLocale), "GBK", true);
    }

    @Override
    public List<JavaQueryConfig> getConfigs() {
        // The list is a new one, so adding to it or removing from it leaves the registered map
        // unchanged. The JavaQueryConfig objects in it are the same instances the map holds.
        return new ArrayList<JavaQueryConfig>(configs.values());
    }

    private void addConfig(String name, String alias, String desc, String defaultValue, boolean notNull) {
        JavaQueryConfig p = new JavaQueryConfig();
        p.setName(name);
        p.setAlias(alias);
        p.setDesc(desc);
        p.setValue(defaultValue);
        p.setNotNull(notNull);
        // A second call with the same name replaces the earlier entry.
        configs.put(name, p);
    }

    @Override
    public void loadConfigs(String configStr) {
        // A null or empty string keeps the current values, which are the defaults on a fresh
        // instance.
        if (StringUtil.isNullOrEmpty(configStr))
            return;
        JSONObject obj = JSONObject.fromString(configStr);
        // A key absent from the JSON sets that value to null rather than keeping the default. Only
        // these two keys are read; any others are ignored.
        configs.get("FileName").setValue(obj.has("FileName") ? obj.getString("FileName") : null);
        configs.get("Encoding").setValue(obj.has("Encoding") ? obj.getString("Encoding") : null);
    }

    @Override
    public String saveConfigs() {
        // Produces one JSON property per registered config name, which is the shape loadConfigs
        // reads back.
        JSONObject json = new JSONObject();
        for (JavaQueryConfig config : configs.values()) {
            json.put(config.getName(), config.getValue());
        }
        return json.toString();
    }

    @Override
    public void setConfigValue(String key, String value) {
        // The key must be a registered name; for any other key configs.get returns null and the
        // call throws NullPointerException.
        configs.get(key).setValue(value);
    }

    @Override
    public void setConfigValues(Map<String, String> configValues) {
        for (Map.Entry<String, String> config : configValues.entrySet()) {
            configs.get(config.getKey()).setValue(config.getValue());
        }
    }

    /**
     * Returns null when the file does not exist, and callers test for that instead of catching an
     * error. A relative path is resolved by java.io.File against the process working directory.
     */
    private BufferedReader openReader() throws IOException {
        BufferedReader result = null;
        File file = new File(configs.get("FileName").getValue());
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            String charsetName = configs.get("Encoding").getValue();
            // The comparison ignores case, so "UTF-8" and "utf-8" both match, but other spellings
            // of the charset name skip the byte-order-mark check.
            if (charsetName.toLowerCase().equals("utf-8")) {
                // 有UTF-8 BOM时跳过, 否则从头重新读取
                byte[] headData = new byte[3];
                fis.read(headData, 0, 3);
                // When the first three bytes are the UTF-8 byte order mark, the stream stays
                // positioned after them so the mark never reaches the reader. Otherwise the stream
                // is reopened so those bytes are read as text.
                if (headData[0] != (byte) 0xEF
                        || headData[1] != (byte) 0xBB
                        || headData[2] != (byte) 0xBF) {
                    fis.close();
                    fis = new FileInputStream(file);
                }
            }
            // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException,
            // an IOException, which init turns into an IllegalArgumentException.
            result = new BufferedReader(new InputStreamReader(fis, charsetName));
        }
        return result;
    }

    /**
     * This method is synchronized on the instance, like close. It reopens only when a reader is
     * already open, so after close or when the file was missing it does nothing. On return the
     * next readLine yields the first data row, and the caller must reset currentLine.
     */
    private synchronized void reOpen() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;

            reader = openReader();
            if (reader != null) {
                // 跳过标题行
                reader.readLine();
            }
        }
    }

    /**
     * The tests run in a fixed order. For example, "12.5" stops at DOUBLE, and an empty value is
     * STRING. The datetime pattern is tried before the date pattern because
     * SimpleDateFormat.parse(String) accepts a prefix and ignores trailing text, so a date pattern
     * could also accept a full datetime.
     */
    private ValueType getDataType(String value) {
        if (StringUtil.isNullOrEmpty(value))
            return ValueType.STRING;

        // 1.number
        try {
            // Double.parseDouble also accepts forms such as "NaN", "Infinity" and values with
            // surrounding whitespace, so columns holding those become DOUBLE.
            Double.parseDouble(value);
            return ValueType.DOUBLE;
        } catch (NumberFormatException e) {
        }
        // 2.datetime
        try {
            ((SimpleDateFormat) DateUtil.dateTimeFormatLocal.get()).parse(value);
            return ValueType.DATETIME;
        } catch (ParseException e) {
        }
        // 3.date
        try {

            ((SimpleDateFormat) DateUtil.dateFormatLocal.get()).parse(value);
            return ValueType.DATE;
        } catch (ParseException e) {
        }
        // 4.time
        try {
            ((SimpleDateFormat) DateUtil.timeFormatLocal.get()).parse(value);
            return ValueType.TIME;
        } catch (ParseException e) {
        }
        // Anything that matches no pattern stays STRING, and those cells are returned as raw text.
        return ValueType.STRING;
    }

    @Override
    public void init() {
        try {
            // A new list on each init, so a second init rebuilds the columns from the file as it
            // is then.
            outputFields = new ArrayList<JavaQueryOutputField>();
            reader = openReader();
            if (reader != null) {
                String titleLine = reader.readLine();
                // An empty file yields a null header; "".split(",") gives one empty string, so the
                // result is a single column with an empty name. String.split drops trailing empty
                // parts, so the header "a,b," gives two columns.
                String[] fields = (titleLine == null ? "".split(",") : titleLine.split(","));
                for (String str : fields) {
                    JavaQueryOutputField f = new JavaQueryOutputField();
                    f.setId(str);
                    f.setName(str);
                    f.setAlias(str);
                    // STRING is the default until the first data row refines it. Columns are split
                    // on every comma, with no handling of quotes.
                    f.setDataType(ValueType.STRING);
                    outputFields.add(f);
                }
                if (titleLine != null) {
                    String firstDataLine = reader.readLine();
                    if (firstDataLine != null) {
                        String[] datas = firstDataLine.split(",");
                        // Only the columns present in both lines are typed. For example, a
                        // three-column header with the first row "1,x" types columns 0 and 1, and
                        // column 2 stays STRING.
                        int len = Math.min(outputFields.size(), datas.length);
                        for (int i = 0; i < len; i++) {
                            ValueType dataType = getDataType(datas[i]);
                            outputFields.get(i).setDataType(dataType);
                        }
                    }
                    // Inference used up the first data row, so reopening puts the reader back just
                    // after the header, and getGridData(0, n) then starts with that row.
                    reOpen();
                }
            }
            // currentLine is the number of data rows already read past the header; it matches the
            // reader position that reOpen left.
            currentLine = 0;
        } catch (IOException e) {
            // The checked IOException is wrapped in an unchecked exception because the interface
            // method declares none.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public List<JavaQueryParameter> getParameters() {
        // This source takes no parameters, and setParameterValue below ignores any values passed
        // to it.
        return new ArrayList<JavaQueryParameter>();
    }

    @Override
    public void setParameterValue(String id, String value, String displayValue) {
    }

    @Override
    public List<JavaQueryOutputField> getOutputFields() {
        // Returns the live list, which is null until init has run.
        return outputFields;
    }

    @Override
    public GridData getGridData(int from, int count) {
        try {
            // from is a zero-based data-row index. For example, with currentLine 10, from 4
            // reopens the file and skips 4 rows, while from 15 only skips 5 more rows.
            if (currentLine > from) {
                reOpen();
                currentLine = 0;
            }
            // With no reader, because the file is missing, the loop below reads nothing and the
            // result has headers but no rows.
            if (reader != null) {
                while (currentLine < from) {
                    reader.readLine();
                    currentLine++;
                }
            }
            List<List<CellData>> datas = new ArrayList<List<CellData>>();
            for (int i = 0; i < count; i++) {
                String line = (reader == null ? null : reader.readLine());
                // At end of file the batch stops early, so fewer than count rows come back.
                if (line == null)
                    break;
                // The counter advances only for rows actually read, so the next call continues
                // from the right place.
                currentLine++;
                String[] values = line.split(",");
                List<CellData> row = new ArrayList<CellData>();
                // Short rows yield fewer cells, and values beyond the header's column count are
                // dropped.
                int len = Math.min(outputFields.size(), values.length);
                for (int j = 0; j < len; j++) {
                    CellData c = new CellData();
                    String value = values[j];
                    ValueType dataType = outputFields.get(j).getDataType();
                    // A value in a DOUBLE column that cannot be parsed becomes 0 instead of
                    // failing the whole batch.
                    if (dataType == ValueType.DOUBLE) {
                        Double d = 0d;
                        try {
                            d = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                        }
                        c.setDoubleValue(d);
                    } else if (dataType == ValueType.DATETIME || dataType == ValueType.DATE
                            || dataType == ValueType.TIME) {
                        Date date = null;
                        // Uses the same pattern that inference matched for this column. If parsing
                        // fails, the date stays null and is stored as such.
                        SimpleDateFormat format = (dataType == ValueType.DATETIME ? (SimpleDateFormat) DateUtil.dateTimeFormatLocal.get()
                                : (dataType == ValueType.DATE ? (SimpleDateFormat) DateUtil.dateFormatLocal.get()
                                        : (SimpleDateFormat) DateUtil.timeFormatLocal.get()));
                        try {
                            date = format.parse(value);
                        } catch (ParseException e) {
                        }
                        c.setDateValue(dataType, date);
                    } else {
                        c.setStringValue(value);
                    }
                    row.add(c);
                }
                datas.add(row);
            }
            GridData d = new GridData();
            List<String> headers = new ArrayList<String>();
            // The headers are rebuilt from the output field names on every call.
            for (JavaQueryOutputField f : outputFields) {
                headers.add(f.getName());
            }
            d.setStringHeaders(headers);
            d.setData(datas);
            return d;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int getRowCount() {
        // No line count is taken; the file is reported as unbounded rather than read to the end.
        return Integer.MAX_VALUE;
    }

    /**
     * Insertion-ordered, so FileName always comes before Encoding when iterated.
     */
    private Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
    /**
     * When open, the reader sits currentLine data rows past the header.
     */
    private BufferedReader reader;
    private List<JavaQueryOutputField> outputFields;
    private int currentLine;
}
