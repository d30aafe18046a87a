/*
 * Streams one file from the JVM temp directory back to the client and then deletes it. The file is
 * named by the filename request parameter; a missing file, or one whose canonical path falls
 * outside the temp directory, ends the request with an empty response. Content type and
 * disposition come from the file extension.
 */
package com.lanrarix.webserver.servlet;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.util.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FetchTmp extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String filename = request.getParameter("filename");
		// The name is appended as given, so it may hold sub-paths or '..' parts; the canonical
		// check below decides whether it is served.
		filename = System.getProperty("java.io.tmpdir") + "/" + filename;

		File tmpFile = new File(filename);
		if (!tmpFile.exists())
			return;

		// only serve (and delete) files that lie inside the temp directory
		String tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
		// Appending the separator rejects the temp directory itself and sibling folders sharing
		// its prefix, such as /tmp2 beside /tmp.
		if (!tmpFile.getCanonicalPath().startsWith(tmpDir + File.separator))
			return;

		InputStream in = null;
		OutputStream os = null;

		try {

			in = new FileInputStream(filename);

			byte[] buffer = new byte[4096];
			ResponseSettings rs = getResponseSettings(filename);

			response.setContentType(rs.getContentType());
			response.setHeader("Content-disposition", rs.getContentDisposition());

			os = response.getOutputStream();
			int len = -1;
			while ( (len=in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}

			os.flush();

		} catch (Exception e){
			e.printStackTrace();
		} finally {

			FileUtilities.close(in);
			FileUtilities.close(os);
			// Deletion runs in finally, so the file is removed after one fetch even when streaming
			// throws.
			FileUtilities.delete(new File(filename));

		}
	}

	/**
	 * ".docx" is tested separately because it does not end with ".doc"; any unrecognised extension
	 * is named result.zip, and only PDF is shown inline.
	 */
	private static ResponseSettings getResponseSettings(String fileName) {
		String resultName = "";
		if (fileName.endsWith(".pdf"))
			resultName = "result.pdf";
		else if (fileName.endsWith(".doc"))
			resultName = "result.doc";
		else if (fileName.endsWith(".docx"))
			resultName = "result.docx";
		else if (fileName.endsWith(".odt"))
			resultName = "result.odt";
		else
			resultName = "result.zip";

		String style = "attachment";
		if (resultName.endsWith("pdf")) {
			style = "inline";
		}

		return new ResponseSettings(MimeTypes.get(resultName), style + "; filename=\"" + resultName + "\"");
	}

	private static class ResponseSettings {

		private final String contentType, contentDisposition;

		public ResponseSettings(String contentType, String contentDisposition) {
			super();
			this.contentType = contentType;
			this.contentDisposition = contentDisposition;
		}

		public String getContentType() {
			return contentType;
		}

		public String getContentDisposition() {
			return contentDisposition;
		}

	}
}
