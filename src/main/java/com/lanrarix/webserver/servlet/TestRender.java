/*
 * Backend for a test page that forwards a render request to this server's own /rs/render service
 * and relays the result. doGet and doPost both reach invokeRender, which turns form fields into a
 * JSON body: ticked format checkboxes, the template name, a fixed output name and the data field.
 * A successful response is streamed back under a filename chosen by getResponseSettings from the
 * requested formats; a failed status, a refused connection or invalid data produces a plain-text
 * error body instead.
 */
package com.lanrarix.webserver.servlet;

import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.util.MimeTypes;
import com.lanrarix.webserver.shared.ServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRender extends HttpServlet {

    private static final Logger log = Logger.getLogger(TestRender.class);

    @Override
    protected void doGet (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
        go(req, resp);
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
        go(req, resp);
    }

    private void go (HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
        invokeRender(req, resp);
    }

    public static void invokeRender(HttpServletRequest req, HttpServletResponse resp)
      throws MalformedURLException, IOException {

        // A request with no parameters at all returns an empty response without contacting the
        // render service.
        if (req.getParameterMap().size() == 0) {
            log.debug("Ignoring spurious render request");
            return;
        }
        
        HttpURLConnection conn = null;

        try {
            // the render service of this server itself, whatever host the request names
            conn = (HttpURLConnection) (new URL(req.getScheme() + "://localhost:"
              + req.getLocalPort() + req.getContextPath() + "/rs/render")).openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The connection is opened before the data is validated, so invalid data still opens a
            // connection that is then only disconnected.
            conn.connect();
            String outputFileName = "test"; //always set to this
            String outputFormat = "";

            // Formats build a comma list in fixed pdf, doc, odt order; ticking PDF and ODT gives
            // "pdf,odt", and no ticks leave it empty.
            if ("on".equals(req.getParameter("formatPDF"))) {
                outputFormat += "pdf";
            }
            if ("on".equals(req.getParameter("formatDOC"))) {
                if (outputFormat.length() > 0) {
                    outputFormat += ",";
                }
                outputFormat += "doc";
            }
            if ("on".equals(req.getParameter("formatODT"))) {
                if (outputFormat.length() > 0) {
                    outputFormat += ",";
                }
                outputFormat += "odt";
            }

            //data is a json string
            String data = req.getParameter("data");

            // Invalid JSON raises ServerException, caught below and returned to the client as
            // plain text.
            validateData(data);

            String templateName = req.getParameter("templateName");

            StringBuilder sb = new StringBuilder();

            sb.append("{\n");
            // JSONObject.quote escapes the name; a missing parameter becomes the literal string
            // "null".
            sb.append("\"templateName\":").append(JSONObject.quote(String.valueOf(templateName))).append(",\n");
            sb.append("\"outputName\":\"").append(outputFileName).append("\",\n");

            // An empty format list omits the outputFormat key entirely.
            if (!outputFormat.isEmpty()) {
                sb.append("\"outputFormat\":\"").append(outputFormat).append("\",\n");
            }
            sb.append("\"data\":");

            if (data == null) {
                sb.append("{}");
            } else {
                // Braces are added only where missing, so a field "a":1 becomes {"a":1} while an
                // object already in braces is sent unchanged; a missing data field sends an empty
                // object.
                if (!data.startsWith("{")) {
                    sb.append("{");
                }
                sb.append(data);
                if (!data.endsWith("}")) {
                    sb.append("}");
                }
            }
            sb.append("}\n");
            
            log.debug("Sending request:" + sb.toString());
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header.
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            os.write(sb.toString());
            os.flush();
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                byte[] buff = new byte[1000];
                int bytesRead = 0;

                // The filename depends on the requested formats, not on what the service actually
                // returned.
                ResponseSettings rs = getResponseSettings(outputFormat);

                resp.setContentType(rs.getContentType());
                resp.setHeader("Content-disposition", rs.getContentDisposition());

                while ( (bytesRead = conn.getInputStream().read(buff, 0, buff.length)) != -1) {
                    resp.getOutputStream().write(buff, 0, bytesRead);
                }
            } else {
                log.error("Our call failed: status = " + status);
                resp.setContentType("text/plain");
                // On a non-200 status the service's error body is copied through as plain text.
                FileUtilities.streamOut(conn.getErrorStream(), 
                  resp.getOutputStream(), new byte[4096]);
            }
        } catch (ConnectException e) {
            // A refused connection, for example when nothing listens on the local port, is
            // reported to the client as text rather than thrown.
            log.error("Unable to connect to the Lanrarix render service:", e);
            resp.setContentType("text/plain");
            String msg = "Render Failed:" + e.getMessage(); 
            FileUtilities.streamOut(new ByteArrayInputStream(msg.getBytes()),
              resp.getOutputStream(), new byte[4096]);            
        } catch (ServerException e) {
            log.error("Render Failed:",  e);
            resp.setContentType("text/plain");
            String msg = "Render Failed:" + e.getMessage(); 
            FileUtilities.streamOut(new ByteArrayInputStream(msg.getBytes()),
              resp.getOutputStream(), new byte[4096]);            
        } finally {
            // Disconnect runs on every path, including validation failures after the connection
            // was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }



    /**
     * A comma means several formats and a zip; a single known format gets its own extension; an
     * empty or unknown value keeps the result.zip default. Only result.pdf is sent inline, so
     * "pdf" gives inline while "pdf,odt" gives an attachment named result.zip.
     */
    private static ResponseSettings getResponseSettings (String requestFormats) {
        String resultName = "result.zip";

        if (requestFormats.indexOf(',') != -1) {
            //multiples, return zip filename
            resultName = "result.zip";
        } else if ("pdf".equalsIgnoreCase(requestFormats)) {
            resultName = "result.pdf";
        } else if ("doc".equalsIgnoreCase(requestFormats)) {
            resultName = "result.doc";
        } else if ("odt".equalsIgnoreCase(requestFormats)) {
            resultName = "result.odt";
        }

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

    /**
     * Parses the data through DataProviderBuilder only to check it, turning a JSONException into a
     * ServerException carrying the parser message.
     */
    private static void validateData (String data) throws ServerException {
        DataProviderBuilder dpb = new DataProviderBuilder();
        try {
            dpb.addJSONString(data);
        } catch (JSONException e) {
            throw new ServerException("Your data is not in a valid format:" + e.getMessage());
        }
    }
}
