/*
 * Maps MIME type strings to a FileType category for callers that need a file kind from a declared
 * content type. A fixed table is filled once in the static block, and toFileType does a single
 * exact lookup on it. Many MIME types share one FileType, and some map into a broader family
 * rather than a file type of their own, such as gzip, bzip2 and 7z to zip. Anything absent from
 * the table, and null, comes back as FileType.unknown, so callers always get a value.
 */
package io.miviVia.content;

import java.util.HashMap;
import java.util.Map;

public class MIMEType {
	/**
	 * Only the static block below writes to this table; toFileType only reads it.
	 */
	private static final Map<String, FileType> map = new HashMap<>();

	static {
		// Keys are matched exactly and case-sensitively, so spellings of one type each need their
		// own entry; a later put with a key already present would replace the earlier value.
		map.put("text/bat", FileType.bat);
		map.put("application/bat", FileType.bat);
		map.put("image/x-windows-bmp", FileType.bmp);
		map.put("application/java-byte-code", FileType.clazz);
		map.put("application/x-java-class", FileType.clazz);
		map.put("text/cpp", FileType.cpp);
		map.put("text/x-c", FileType.cpp);	
		map.put("text/css", FileType.css);	
		map.put("application/dat", FileType.dat);
		map.put("application/dll", FileType.dll);
		map.put("image/vnd.dxf", FileType.dxf);
		map.put("image/dxf", FileType.dxf);		
		map.put("application/vnd.ms-excel", FileType.excel);
		map.put("application/excel", FileType.excel);
		map.put("application/exe", FileType.exe);
		map.put("application/x-dosexec", FileType.exe);
		map.put("video/flv", FileType.flv);
		map.put("image/heic", FileType.heic);		
		map.put("text/html", FileType.html5);
		map.put("text/html5", FileType.html5);		
		map.put("image/img", FileType.img);		
		map.put("text/ini", FileType.ini);	
		map.put("application/jar", FileType.jar);		
		map.put("text/java", FileType.java);
		map.put("application/java-archive", FileType.java);		
		map.put("image/pjpeg", FileType.jpeg);
		map.put("application/x-javascript", FileType.js);
		map.put("application/javascript", FileType.js);		
		map.put("application/ecmascript", FileType.js);
		map.put("text/javascript", FileType.js);		
		map.put("text/ecmascript", FileType.js);	
		map.put("application/xml", FileType.xml);
		map.put("video/avi", FileType.avi);
		map.put("video/msvideo", FileType.avi);		
		map.put("application/x-compressed", FileType.zip);
		map.put("application/x-zip-compressed", FileType.zip);
		map.put("multipart/x-zip", FileType.zip);
		map.put("application/xlsx", FileType.xlsx);
		map.put("application/x-excel", FileType.xls);
		map.put("application/x-msexcel", FileType.xls);
		map.put("application/vnd.sealed.xls", FileType.xls);		
		map.put("application/wav", FileType.wav);
		map.put("audio/wave", FileType.wav);
		map.put("application/url", FileType.url);		
		map.put("application/txt", FileType.txt);				
		map.put("application/x-gtar", FileType.tar);		
		map.put("application/tar", FileType.tar);		
		map.put("application/x-shockwave-flash", FileType.swf);
		map.put("application/swf", FileType.swf);				
		map.put("image/svg", FileType.svg);		
		map.put("application/srt", FileType.srt);
		map.put("application/solids", FileType.solid);
		map.put("application/solid", FileType.solid);
		map.put("application/rar", FileType.rar);		
		map.put("application/x-rar-compressed", FileType.rar);		
		map.put("text/x-phyton", FileType.python);
		map.put("application/mspowerpoint", FileType.ppt);
		map.put("application/powerpoint", FileType.ppt);
		map.put("application/vnd.ms-powerpoint", FileType.ppt);		
		map.put("application/x-mspowerpoint", FileType.ppt);		
		map.put("application/pptx", FileType.pptx);		
		map.put("video/x-mpeg-4", FileType.mp4);
		map.put("video/mpeg4", FileType.mp4);
		map.put("application/mkv", FileType.mkv);		
		map.put("text/mkv", FileType.mkv);		
		map.put("application/json", FileType.json);		
		// Official and informal names for the same format go to one value; here the long Office
		// spreadsheet type joins application/xlsx as xlsx.
		map.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", FileType.xlsx);		
		map.put("audio/mp4", FileType.mp4);		
		map.put("video/x-matroska", FileType.mkv);		
		map.put("application/zip", FileType.zip);	
		map.put("application/java-vm", FileType.clazz);		
		map.put("video/x-ms-wmv", FileType.wmv);
		map.put("application/msword", FileType.docx);		
		map.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", FileType.docx);		
		map.put("text/x-chdr", FileType.cpp);		
		map.put("audio/mpeg", FileType.mp3);		
		map.put("video/mp4", FileType.mp4);		
		// CSV text is filed under the spreadsheet type xls rather than a text type.
		map.put("text/csv", FileType.xls);		
		map.put("text/x-c++src", FileType.cpp);		
		map.put("image/bmp", FileType.bmp);		
		map.put("text/x-java-source", FileType.java);		
		map.put("image/gif", FileType.gif);		
		map.put("video/quicktime", FileType.mov);		
		map.put("audio/ac3", FileType.mp4);		
		map.put("application/x-7z-compressed", FileType.zip);		
		map.put("application/x-tar", FileType.tar);
		map.put("image/svg+xml", FileType.svg);		
		map.put("application/gzip", FileType.zip);		
		map.put("application/rtf", FileType.rtf);		
		map.put("text/plain", FileType.txt);		
		map.put("video/x-msvideo", FileType.avi);		
		map.put("audio/x-ms-wma", FileType.wav);		
		map.put("video/x-flv", FileType.flv);		
		map.put("audio/vnd.wave", FileType.wav);		
		map.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", FileType.pptx);		
		map.put("image/png", FileType.png);		
		map.put("image/jpeg", FileType.jpeg);		
		// Keys that include parameters, such as this version or the key format entries below,
		// match only when the caller passes the parameter text exactly as written; the bare type
		// is looked up separately.
		map.put("application/x-rar-compressed; version=4", FileType.rar);
		map.put("application/x-bzip2", FileType.zip);
		map.put("application/pdf", FileType.pdf);		
		map.put("application/vnd.apple.keynote", FileType.key);
		map.put("application/x-x509-key; format=der", FileType.der);
		map.put("application/x-x509-key; format=pem", FileType.pem);
		// Generic binary gets its own octet value instead of falling through to unknown.
		map.put("application/octet-stream", FileType.octet);
		map.put("text/x-ini", FileType.ini);
	}

	/**
	 * Returns unknown for null or an unlisted string; no trimming, lowercasing or parameter
	 * stripping is done, so "image/png " or "IMAGE/PNG" is unknown.
	 */
	public static FileType toFileType(String mimeType) {
		if (mimeType == null) {
			return FileType.unknown;
		}

		FileType result = map.get(mimeType);

		return (result != null ? result : FileType.unknown);
	}
}
