/*
 * Posts a JSON render request to the render service at a given base URL and turns the reply into a
 * RenderResultBean. render checks the formats and parses the data before building the request
 * body. On HTTP 200 it streams the response into a temporary file and records its name, size and
 * elapsed time; any other status puts the body of the error stream into the error message. Format
 * and data problems come back as an error message in the bean, while other I/O failures are
 * thrown.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Sends a render request to the render service and stores the result in a
 * temporary file.
 */
public class RenderInvoker {

    private static final Logger log = Logger.getLogger(RenderInvoker.class);

    public static RenderResultBean render( String baseUrl, String templatePath, List<String> formats, String data ) 
                                                 throws MalformedURLException, IOException {
        RenderResultBean result = new RenderResultBean();

        HttpURLConnection conn = null;
        try {
            String requestUrl = baseUrl + "rs/render";
            log.debug("render request going to " + requestUrl);
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");

            // The connection is opened before the format and data checks, so an early return still
            // passes through finally, which disconnects it.
            conn.connect();

            final String outputFileName = "test";
           
            final WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
            final String accessKey = prefs.getAccessKey();
            
            // For example, ["pdf","odt"] becomes "pdf,odt", while a null or empty list gives ""
            // and the request is refused.
            final String outputFormat = listToCommaSepString(formats);
            if ( StringUtilities.isEmpty( outputFormat ) ) {
                result.setErrorMessage( "You must specify a format" );
                return result;
            }
            
            try {
                // The data is parsed as JSON by the population builder, so malformed text is
                // reported with the parser's message and nothing is sent.
                validateData( data );
            } catch ( ServerException se ) {
                result.setErrorMessage( se.getMessage());
                return result;
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("\"templateName\":\"").append( escapeJsonString( templatePath ) ).append("\",\n");
            sb.append("\"outputName\":\"").append( outputFileName ).append("\",\n");
            sb.append("\"devMode\":\"y\",\n");
            sb.append("\"accessKey\":\"").append( accessKey ).append("\",");
            if ( !outputFormat.isEmpty() ) {
                sb.append("\"outputFormat\":\"").append( outputFormat ).append("\",\n");
            }
            sb.append("\"data\":");
            // Null data is sent as an empty object, and data missing its outer braces gets them
            // added, so "name":"x" is sent as {"name":"x"}.
            if ( data == null )
                sb.append("{}");
            else {
                if ( !data.startsWith("{"))
                    sb.append("{");
                sb.append( data );
                if ( !data.endsWith("}"))
                    sb.append("}");
            }
            sb.append("}\n");
            
            // keep the access key out of the log
            String request = sb.toString();
            log.debug("Sending request:" + ( StringUtilities.isEmpty( accessKey ) ? request : request.replace( accessKey, "****" ) ) );
            
            // Timing starts before the body is written and stops once the 200 status is known. It
            // covers sending, rendering and waiting for the headers, but not streaming the output.
            long startTime = System.currentTimeMillis();
            OutputStreamWriter os = new OutputStreamWriter( conn.getOutputStream(), "UTF-8");
            os.write( sb.toString() );
            os.flush();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                long renderTime = System.currentTimeMillis() - startTime;
                // The temp file's extension follows the requested format, and only the file name
                // is put in the result.
                File temp = FileUtilities.createTempFile("tnd", getExtn(outputFormat));
                FileUtilities.streamOut(conn.getInputStream(), temp);
                result.setPickupFile(temp.getName());
                result.setRenderSizeBytes((temp.length()));
                result.setRenderTimeMillis(renderTime);
            } else {
                log.error("Our call failed: status = " + status);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileUtilities.streamOut(conn.getErrorStream(), baos, new byte[4096] );
               
                // The error body is decoded with the platform default charset.
                String errorMessage = new String(baos.toByteArray());
                result.setErrorMessage(errorMessage);
            }
            
            return result;
        } catch (ConnectException e) {
            log.error("Unable to connect to the Lanrarix render service:", e);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileUtilities.streamOut( conn.getErrorStream(), baos, new byte[4096] );
           
            String errorMessage = new String(baos.toByteArray());
            result.setErrorMessage(errorMessage);
            return result;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Escapes backslashes and double quotes for use inside a JSON string value.
     */
    private static String escapeJsonString(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. For example, a\b becomes a\\b and a"b becomes a\"b.
        if ( value == null ) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
 
    private static String listToCommaSepString(List<String> items) {
        if ( items == null || items.size() == 0 ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for ( int i=0; i<items.size(); i++) {
            if ( i > 0 ) {
                sb.append(',');
            }
            sb.append( items.get(i) );
        }
        return sb.toString();
    }

    /**
     * Matching is case-insensitive, so "PDF" gives ".pdf". A single pdf, doc or odt format gives
     * the matching extension and any other single format gives ".zip". A comma means several
     * formats, which also get a zip name.
     */
    private static String getExtn(String requestFormats) {
        String resultName = ".zip";
        if (requestFormats.indexOf(',') != -1) {
            resultName = "result.zip";
        } else if ("pdf".equalsIgnoreCase(requestFormats)) {
            resultName = ".pdf";
        } else if ("doc".equalsIgnoreCase(requestFormats)) {
            resultName = ".doc";
        } else if ("odt".equalsIgnoreCase(requestFormats)) {
            resultName = ".odt";
        }
        return resultName;
    }
    
    private static void validateData( String jsonData ) 
                                       throws ServerException {
        DataProviderBuilder dpb = new DataProviderBuilder();
        try {
            dpb.addJSONString(jsonData);
        } catch (JSONException e) {
            throw new ServerException("Your data is not in a valid format:" + e.getMessage());
        }
    }
    
    
}
