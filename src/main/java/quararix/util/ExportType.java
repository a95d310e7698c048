/*
 * Pairs each export format with the response content type and the file extension used when sending
 * it.
 */
package quararix.util;

/**
 * 导出类型
 */
public enum ExportType {
	
	//XML
	XML("text/xml","xml"),
	
	//EXCEL
	EXCEL("application/vnd.ms-excel","xls"),
	
	EXCEL2007("application/x-excel", "xlsx"),
	
	/**
	 * Shares its content type with EXCEL and differs only in the extension.
	 */
	EXCEL2007_XLSM("application/vnd.ms-excel", "xlsm"),
	
	//CSV
	CSV("text/csv", "csv"),
	
	//PDF
	PDF("application/pdf","pdf"),
	
	//mht
	MHT("message/rfc822", "mht"),
	
	//txt
	TXT("text/unknown", "txt"),
	
	//Word
	WORD("application/vnd.ms-word", "doc"),
	
	JPEG("image/jpeg", "jpeg"),
	
	PNG("image/png", "png"),
	
	HTML("text/html", "html"),
	
	ANIMATEDGIF("image/gif", "gif"),
	
	ZIP("application/x-zip-compressed", "zip");
	
	
	/**
	 * 响应的内容类型
	 */
	private final String contentType;
	
	/**
	 * 扩展名
	 */
	private final String extension;
	
	/**
	 * Both values are fixed per constant and read through the two getters.
	 */
	private ExportType(String contentType,String extension){
		this.contentType=contentType;
		this.extension=extension;
	}

	public String getContentType() {
		return contentType;
	}

	public String getExtension() {
		return extension;
	}
	
}
