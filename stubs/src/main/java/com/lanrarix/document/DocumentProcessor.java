/*
 * Stand-in for the document engine (see README, stubs/): analysis, population and conversion of
 * templates, done by the office program (soffice under lanrarix.openoffice.location), one run at a time.
 */
package com.lanrarix.document;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.WebServerContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentProcessor {
    private static final long CONVERSION_TIMEOUT_SECONDS = 180;

    private static File soffice() {
        return new File(DMProperties.get("lanrarix.openoffice.location", "").trim(), "program/soffice");
    }

    /** True while the engine runs and the office program is there. */
    public static boolean hasOnlineConverters() throws ConverterPoolException {
        if (!SystemManager.isInitialized()) {
            throw new ConverterPoolException("The engine is not started");
        }
        return soffice().canExecute();
    }

    /**
     * Converts the source file with the office program into outDir, e.g. format "pdf" or "txt:Text".
     *
     * @return the file written
     */
    public static synchronized File convert(File source, String format, File outDir)
            throws NoConvertersRunningException, ConversionException {
        File soffice = soffice();
        if (!soffice.canExecute()) {
            throw new NoConvertersRunningException("No office program at " + soffice.getPath());
        }
        File profile = new File(System.getProperty("java.io.tmpdir"), "lanrarix-office-profile");
        outDir.mkdirs();
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String extension = format.contains(":") ? format.substring(0, format.indexOf(':')) : format;
        File result = new File(outDir, (dot < 0 ? name : name.substring(0, dot)) + "." + extension);
        result.delete();
        ProcessBuilder builder = new ProcessBuilder(soffice.getPath(),
                "-env:UserInstallation=file://" + profile.getAbsolutePath(), "--headless", "--norestore",
                "--convert-to", format, "--outdir", outDir.getAbsolutePath(), source.getAbsolutePath());
        builder.redirectErrorStream(true);
        String output;
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            output = readAll(process.getInputStream());
            if (!process.waitFor(CONVERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ConversionException("The office program did not finish converting " + name);
            }
        } catch (IOException e) {
            throw new ConversionException("Unable to run the office program: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConversionException("Conversion interrupted", e);
        }
        if (!result.isFile() || result.length() == 0) {
            throw new ConversionException("The office program wrote no " + extension + " for " + name + ": " + output);
        }
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Matches prefix, field name, suffix; the name holds no markup of its own. */
    private static Pattern fieldPattern(String prefix, String suffix) {
        return Pattern.compile(Pattern.quote(prefix) + "([^<>]*?)" + Pattern.quote(suffix));
    }

    private static String fieldName(String marked) {
        return WebServerContext.isAllowPadded() ? marked.trim() : marked;
    }

    /** The names of the fields in the template's text, in order, each once. */
    public static List<String> findFields(File template)
            throws IOException, NoConvertersRunningException, ConversionException {
        File work = Files.createTempDirectory("analysis").toFile();
        try {
            String text = new String(Files.readAllBytes(convert(template, "txt:Text (encoded):UTF8", work).toPath()),
                    StandardCharsets.UTF_8);
            Set<String> names = new LinkedHashSet<String>();
            Matcher m = fieldPattern(WebServerContext.getMarkupPrefix(), WebServerContext.getMarkupSuffix())
                    .matcher(text);
            while (m.find()) {
                names.add(fieldName(m.group(1)));
            }
            return new ArrayList<String>(names);
        } finally {
            FileUtilities.deleteTree(work);
        }
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescapeXml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String filterOf(String format) throws ConversionException {
        switch (format) {
        case "pdf":
            return "pdf:writer_pdf_Export";
        case "doc":
            return "doc:MS Word 97";
        case "docx":
            return "docx:MS Word 2007 XML";
        case "odt":
            return "odt";
        default:
            throw new ConversionException("Unknown output format: " + format);
        }
    }

    /**
     * Replaces each field of the template by its value (blank when the data has none) and converts
     * the result into each format.
     *
     * @return one file a format, named outputName with the format's ending, in outDir
     */
    public static List<File> populate(File template, Map<String, String> values, String[] formats,
            String outputName, File outDir) throws IOException, NoConvertersRunningException, ConversionException {
        File flat = convert(template, "fodt", new File(outDir, "flat"));
        String xml = new String(Files.readAllBytes(flat.toPath()), StandardCharsets.UTF_8);
        Matcher m = fieldPattern(escapeXml(WebServerContext.getMarkupPrefix()),
                escapeXml(WebServerContext.getMarkupSuffix())).matcher(xml);
        StringBuffer populated = new StringBuffer();
        while (m.find()) {
            String value = values.get(fieldName(unescapeXml(m.group(1))));
            m.appendReplacement(populated, Matcher.quoteReplacement(escapeXml(value == null ? "" : value)));
        }
        m.appendTail(populated);
        File filled = new File(outDir, outputName + ".fodt");
        Files.write(filled.toPath(), populated.toString().getBytes(StandardCharsets.UTF_8));
        List<File> results = new ArrayList<File>();
        for (String format : formats) {
            results.add(convert(filled, filterOf(format.trim().toLowerCase()), outDir));
        }
        return results;
    }
}
