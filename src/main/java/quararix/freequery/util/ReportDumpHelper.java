/*
 * Saves a grid's rows into a report's stored result and restores them from it. doSerial writes
 * gd.getData() with Java serialization, Base64-encodes the bytes, and saves the report through
 * ReportDAO. doUnserial loads the same report, decodes the string with the MIME decoder and
 * deserializes the rows back into a GridData. The MIME decoder accepts the basic encoder's output
 * as well as text broken into lines.
 */
package quararix.freequery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.ReportDAO;

import java.util.Base64;

public class ReportDumpHelper {
	private static final Logger log = Logger.getLogger(ReportDumpHelper.class);
	private static Base64.Encoder encoder=Base64.getEncoder();
	private static Base64.Decoder decoder=Base64.getMimeDecoder();
	public static void doSerial(GridData gd, String reportId){
  
		ReportDAO dao=FreeQueryDAOFactory.getReportDAO();
		Report report=dao.load(reportId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			ObjectOutputStream oos=new ObjectOutputStream(baos);
			// Only the row lists are written, so the grid's headers and warnings are not kept and
			// must be set again by whoever restores it.
			oos.writeObject(gd.getData());
			oos.close();
		} catch (IOException e) {
			// Serialization failures are rethrown unchecked, and then the report is left unsaved.
			throw new RuntimeException(e);
		}

		byte[] bytes = baos.toByteArray();

		// 序列化结果以Base64形式保存到报表中
		String resultToStore = encoder.encodeToString(bytes);
		report.setStoredResult(resultToStore);
		dao.save(report);
	}
	private static void saveToFile(GridData gd){
		try {
			FileOutputStream fos = new FileOutputStream("c:\\temp.bin");
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(gd.getData());
			oos.close();
			
		} catch (FileNotFoundException e) {
			log.error("Error",e);
		} catch (IOException e) {
			log.error("Error",e);
		}
	}

	public static void doUnserial(GridData gd, String reportId){
		ReportDAO dao=FreeQueryDAOFactory.getReportDAO();
		Report report=dao.load(reportId);
		String storedResult = report.getStoredResult();

		List<List<CellData>> data = null;

		try {
			byte[] bytes = decoder.decode(storedResult);

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			// 反序列化
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The stored bytes must hold a List of CellData lists; bad Base64, bad stream data or
			// a missing class all surface as a RuntimeException.
			data = (List<List<CellData>>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The restored rows replace whatever data gd held before.
		gd.setData(data);
	}
}
