/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.web.service.common.util;

public class MimeTypes {

    /** The MIME type of a file by its name's ending. */
    public static String get(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".doc")) {
            return "application/msword";
        } else if (name.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (name.endsWith(".odt")) {
            return "application/vnd.oasis.opendocument.text";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }
}
