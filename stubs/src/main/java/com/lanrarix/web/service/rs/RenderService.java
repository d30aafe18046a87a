/*
 * Stand-in for the document engine (see README, stubs/): the render service at /rs/render. Takes a
 * JSON request (templateName, outputName, outputFormat, data, accessKey, devMode) and answers with the
 * populated document, or a zip of one document a format when several are asked for.
 */
package com.lanrarix.web.service.rs;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RenderService extends HttpServlet {
    private static final Logger log = LogManager.getLogger(RenderService.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject request;
        DataProviderBuilder data = new DataProviderBuilder();
        try {
            request = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            Object given = request.opt("data");
            data.addJSONString(given == null ? null : given.toString());
        } catch (JSONException e) {
            fail(resp, HttpServletResponse.SC_BAD_REQUEST, "Bad JSON: " + e.getMessage());
            return;
        }
        String accessKey = WebServerContext.getAccessKey();
        if (!StringUtilities.isEmpty(accessKey) && !accessKey.equals(request.optString("accessKey"))) {
            fail(resp, HttpServletResponse.SC_FORBIDDEN, "Access key refused");
            return;
        }
        String templateName = request.optString("templateName");
        File source = findTemplate(templateName);
        if (source == null) {
            fail(resp, HttpServletResponse.SC_NOT_FOUND, "Unknown template: " + templateName);
            return;
        }
        String outputName = new File(request.optString("outputName", "document")).getName();
        String[] formats = request.optString("outputFormat", "pdf").split(",");
        File work = Files.createTempDirectory("render").toFile();
        try {
            List<File> results = DocumentProcessor.populate(fetch(TemplateIdentifier.fromPath(templateName), source,
                    work), data.getValues(), formats, outputName, work);
            OutputStream out = resp.getOutputStream();
            if (results.size() == 1) {
                resp.setContentType(MimeTypes.get(results.get(0).getName()));
                Files.copy(results.get(0).toPath(), out);
            } else {
                resp.setContentType(MimeTypes.get(".zip"));
                ZipOutputStream zip = new ZipOutputStream(out);
                for (File result : results) {
                    zip.putNextEntry(new ZipEntry(result.getName()));
                    Files.copy(result.toPath(), zip);
                    zip.closeEntry();
                }
                zip.finish();
            }
        } catch (ConversionException | NoConvertersRunningException | TemplateStoreException
                | IllegalStateException e) {
            log.error("Render of " + templateName + " failed", e);
            fail(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Conversion failed: " + e.getMessage());
        } finally {
            FileUtilities.deleteTree(work);
        }
    }

    /** The template under the context's template source folders, first hit wins. */
    private static File findTemplate(String templateName) {
        String[] sources = WebServerContext.getTemplateSourcePaths();
        if (sources == null || StringUtilities.isEmpty(templateName)) {
            return null;
        }
        for (String source : sources) {
            File candidate = new File(source, templateName);
            if (!StringUtilities.isEmpty(source) && candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    /** Stores the template when new or changed, then copies the stored one into the work folder. */
    private static File fetch(TemplateIdentifier id, File source, File work)
            throws IOException, ConversionException, NoConvertersRunningException, TemplateStoreException {
        TemplateStore store = TemplateStoreFactory.getStore();
        long stored = store.getTemplateStoredTime(id);
        if (stored == -1 || source.lastModified() > stored) {
            StoreHelper.storeTemplate(id, source, store);
        }
        Template template = store.getTemplate(id);
        File copy = new File(work, "template-" + id.getName());
        try (InputStream in = template.getInputStream()) {
            Files.copy(in, copy.toPath());
        } finally {
            template.cleanup();
        }
        return copy;
    }

    private static void fail(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }
}
