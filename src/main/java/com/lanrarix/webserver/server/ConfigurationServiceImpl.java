/*
 * Serves the browser-side configuration screen over GWT RPC. It saves and loads web server
 * preferences, reports whether the render engine is running, lists and opens template files,
 * builds sample JSON data for a template and runs a test render. saveConfiguration checks paths on
 * disk before writing any preference. loadConfiguration combines the stored settings, the server
 * status, the template tree and the version string into one payload. The template tree is walked
 * from the configured source folders, and viewTemplate only opens files that lie inside those
 * folders. URLs are built from getThreadLocalRequest, so those helpers rely on an RPC call being
 * in progress.
 */
package com.lanrarix.webserver.server;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.structure.JSONDummyDataTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.webserver.client.ConfigurationService;
import com.lanrarix.webserver.launch.WebServerPreferences;
import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.server.config.DefaultOfficeLocation;
import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;
import com.lanrarix.webserver.shared.ServerStatusBean;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.config.InvalidFieldException;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.servlet.http.HttpServletRequest;

public class ConfigurationServiceImpl extends RemoteServiceServlet implements
        ConfigurationService {

    Logger log = LogManager.getLogger(ConfigurationServiceImpl.class);

    @Override
    public String saveConfiguration(ConfigBean bean)
            throws IllegalArgumentException, InvalidConfigurationException {
        // Validation runs before any setter, so an invalid bean throws
        // InvalidConfigurationException and no preference is changed.
        serverSideValidate(bean);
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        prefs.setAdminPassword(bean.getAdminPassword().getValue());
        prefs.setAccessKey(bean.getAccessKey().getValue());
        prefs.setLicenseKey(bean.getLicenseKey().getValue());
        prefs.setOfficeLocation(bean.getOfficeLocation().getValue());
        prefs.setTemplatesSource(bean.getTemplatesSource().getValue());
        prefs.setWorkingArea(bean.getWorkingArea().getValue());
        prefs.setTemplateMarkupPrefix(bean.getTemplateMarkupPrefix().getValue());
        prefs.setTemplateMarkupSuffix(bean.getTemplateMarkupSuffix().getValue());
        prefs.setCustomProperties(bean.getCustomProperties().getValue());
        
        // The mail flag arrives as text, and a missing value is treated as "false".
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // turns mail off.
        String mseStr = bean.getMailServiceEnabled().getValue();
        if ( mseStr == null ) {
            mseStr = "false";
        }
        prefs.setMailServiceEnabled(Boolean.valueOf( mseStr ));
        prefs.setMailHostName(bean.getMailServerHostName().getValue());
        prefs.setMailHostPort(bean.getMailServerHostPort().getValue());
        prefs.setMailUserName(bean.getMailServerUserName().getValue());
        prefs.setMailUserPw(bean.getMailServerUserPW().getValue());
        // A missing timeout falls back to 60000. Text that is not a whole number makes
        // Long.valueOf throw NumberFormatException.
        String msctStr = bean.getMailServerConnectionTimeout().getValue();
        if ( msctStr == null ) {
            msctStr = "60000";
        }
        prefs.setMailConnectTimeout(Long.valueOf( msctStr ));
        prefs.setMailFromAddress(bean.getMailServerEmailFromAddr().getValue());
        
        // The fixed message contains no markup, so escaping returns it unchanged.
        return escapeHtml("Save Complete.");
    }

    @Override
    public MultiPayloadBean loadConfiguration() {
        boolean configExists = false;
        // If the existence check fails, the stack trace is printed and configExists stays false,
        // so the defaults below are offered.
        try {
            configExists = WebServerPreferencesStore.prefsExist();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        WebServerPreferences prefs = WebServerPreferencesStore.getPrefs();
        ConfigBean configBean = new ConfigBean();
        configBean.setAdminPassword(prefs.getAdminPassword());
        configBean.setAccessKey(prefs.getAccessKey());
        configBean.setLicenseKey(prefs.getLicenseKey());
        configBean.setOfficeLocation(prefs.getOfficeLocation());
        configBean.setTemplatesSource(prefs.getTemplatesSource());

        configBean.setWorkingArea(prefs.getWorkingArea());
        configBean.setTemplateMarkupPrefix(prefs.getTemplateMarkupPrefix());
        configBean.setTemplateMarkupSuffix(prefs.getTemplateMarkupSuffix());
        configBean.setCustomProperties(prefs.getCustomProperties());
        
        // Stored mail settings are strings. An empty flag means disabled; otherwise
        // Boolean.valueOf decides, so only "true" in any case enables mail.
        boolean mailEnabled = false;
        if ( !StringUtilities.isEmpty( prefs.getMailServiceEnabled() )) {
            mailEnabled = Boolean.valueOf( prefs.getMailServiceEnabled() );
        }
        configBean.setMailServiceEnabled( mailEnabled );
        configBean.setMailServerHostName( prefs.getMailHostName() );
        configBean.setMailServerHostPort( prefs.getMailHostPort() );
        configBean.setMailServerUserName( prefs.getMailUserName() );
        configBean.setMailServerUserPW( prefs.getMailUserPw() );
        configBean.setMailServerEmailFromAddr( prefs.getMailFromAddress() );
        // An empty stored timeout yields 60000, the same default that saveConfiguration writes for
        // a missing value.
        long mailConTimeout = 60000;
        if ( !StringUtilities.isEmpty( prefs.getMailConnectTimeout() )) {
            mailConTimeout = Long.valueOf( prefs.getMailConnectTimeout() );
        }
        configBean.setMailServerConnectionTimeout( mailConTimeout );
        if (!configExists) {
            // no saved configuration yet, so offer defaults
            configBean.setOfficeLocation(DefaultOfficeLocation
                    .getDefaultOfficeLocation());
            // These overwrite the values read from the preferences above, so a first load always
            // shows << and >> as the markup delimiters.
            configBean.setTemplateMarkupPrefix("<<");
            configBean.setTemplateMarkupSuffix(">>");
        }

        // get the server status;
        ServerStatusBean status = getServerStatus();

        // get the templates, if server is running
        List<FileRepresentative> templates = new ArrayList<FileRepresentative>();
        // The template tree is only walked when converters are online; otherwise an empty list is
        // sent.
        if (status.isRunning()) {
            templates = getTemplates();
        }

        MultiPayloadBean combined = new MultiPayloadBean();
        combined.setConfigBean(configBean);
        combined.setStatusBean(status);
        combined.setTemplates(templates);
        combined.setVersionString(VersionWebServerDownload.getVersion());
        return combined;
    }

    /**
     * Reports running only when the system manager is initialized and the document processor has
     * at least one online converter. A ConverterPoolException is printed and counts as not
     * running. The render URL is filled in either way.
     */
    private ServerStatusBean getServerStatus() {
        ServerStatusBean status = new ServerStatusBean();
        boolean started = SystemManager.isInitialized();
        boolean online = false;
        if ( started ) {
            try {
                online = DocumentProcessor.hasOnlineConverters();
            } catch (ConverterPoolException e) {
                e.printStackTrace();
            }
        }
        status.setRunning( online );
        
        status.setRenderUrl( getRenderUrl() );
        
        return status;
    }
    
    /**
     * Calculates the render URL from the current request.
     * 
     * @return the render URL
     */
    private String getRenderUrl() {
        return getBaseUrl() + "rs/render";
    }

    /**
     * Calculates the base URL of this web application from the current request.
     * 
     * @return the base URL, ending with a slash
     */
    private String getBaseUrl() {
        HttpServletRequest req = getThreadLocalRequest();
        String scheme = req.getScheme();
        String serverName = req.getServerName();
        int serverPort = req.getServerPort();
        String contextPath = req.getContextPath();
        
        String url = scheme + "://" + serverName + ":" + serverPort + contextPath;
        // contextPath may or may not end with slash
        if ( !url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    /**
     * Restarts the server, then reads the status afresh so the reply reflects the state after the
     * restart. The configuration is not included in this payload, and templates are only added
     * when the server came up running.
     */
    @Override
    public MultiPayloadBean restartServer() {
        WebServerInit.restart();
        MultiPayloadBean result = new MultiPayloadBean();
        // get the server status, so the UI can be updated accordingly
        ServerStatusBean status = getServerStatus();
        result.setStatusBean( status );
        if ( status.isRunning() ) {
            // server was started, so get the templates
            result.setTemplates( getTemplates() );
        }
        return result;
    }

    /**
     * Runs the bean's own checks first, then checks the three paths on disk. Every failure is
     * collected, so the caller gets all invalid fields in one InvalidConfigurationException rather
     * than only the first.
     */
    private void serverSideValidate(ConfigBean bean)
            throws InvalidConfigurationException {
        bean.validate();
        List<InvalidFieldException> invalidFields = new ArrayList<InvalidFieldException>();
        String officePath = bean.getOfficeLocation().getValue();
        File f = new File(officePath);
        // The office location must already exist and be readable; it is never created here.
        if (!f.canRead()) {
            invalidFields.add(new InvalidFieldException(bean
                    .getOfficeLocation(), "Cannot read specfied path"));
        }
        String templateSourcePath = bean.getTemplatesSource().getValue();
        f = new File(templateSourcePath);
        // A missing templates folder is created with mkdirs. The check below then covers both an
        // existing folder and a failed creation, and it also rejects a path that names a plain
        // file.
        if (!f.canRead()) {
            f.mkdirs();
        }
        if (!f.canRead() || !f.isDirectory() || !f.canWrite()) {
            invalidFields.add(new InvalidFieldException(bean
                    .getTemplatesSource(), "Cannot read or create specified directory"));
        }
        File workingDir = new File(bean.getWorkingArea().getValue());
        log.info("Working Area located at:" + workingDir.getAbsolutePath());
        // The working area is created every time; mkdirs does nothing if it already exists, and
        // the writability check catches a failed creation.
        workingDir.mkdirs();
        if (!workingDir.canWrite()) {
            invalidFields.add(new InvalidFieldException(bean.getWorkingArea(),
                    "Cannot write to specfied path"));
        }

        if (!invalidFields.isEmpty()) {
            throw new InvalidConfigurationException(invalidFields);
        }
    }

    /**
     * Replacing & first matters, because done last it would turn the & of "&lt;" into "&amp;lt;".
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private String escapeHtml(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(
                ">", "&gt;");
    }

    /**
     * Returns one root entry per non-empty template source path, flagged true, with the folder's
     * subfolders and template files hung below it by addTemplates. A null path array gives an
     * empty list.
     */
    @Override
    public List<FileRepresentative> getTemplates() {
        final List<FileRepresentative> templates = new ArrayList<FileRepresentative>();
        String[] sourcePaths = WebServerContext.getTemplateSourcePaths();
        if ( sourcePaths != null ) {
            for ( String path : sourcePaths ) {
                if ( !StringUtilities.isEmpty( path )) {
                    File pathDir = new File(path);
                    FileRepresentative root = new FileRepresentative(pathDir.getName(), 
                            path, path, true );
                    templates.add( root );
                    
                    // The root's children start with an empty relative path, so their relative
                    // paths begin with a slash, as in "/sub/letter.docx".
                    addTemplates( root, "", new File(path));
                }
            }
        }
        return templates;
    }
    
   
    /**
     * Only logs a warning and returns when the JVM has no desktop support, for example on a
     * headless server.
     */
    @Override
    public void viewTemplate( String templatePath ) throws ServerException {
        if ( !Desktop.isDesktopSupported()) {
            log.warn("Unable to launch template viewer, desktop not supported");
            return;
        }
        
        final File toOpen = new File( templatePath );
        // Only readable files under a configured template source folder are handed to the desktop.
        // Any other path is logged and ignored without an exception.
        if ( toOpen.canRead() && isInTemplateSources( toOpen ) ) {
            try {
                Desktop.getDesktop().open(toOpen);
            } catch ( IOException ioe ) {
                log.error("Unable to open template for viewing", ioe );
                // An IOException from the desktop open is turned into a ServerException so the
                // message reaches the client.
                throw new ServerException("unable to open template for viewing:" + ioe.getMessage() );
            }
        } else {
            log.error("Unable to launch template viewer, cannot read:[" + toOpen.getPath() + "]");
            return;
        }
    }
    
    /**
     * @return true when the file lies inside one of the template source folders
     */
    private static boolean isInTemplateSources( File file ) {
        // Both paths are made absolute and normalized, so ".." segments cannot lead outside a
        // source folder. Path.startsWith compares whole name elements, so /t/ab is not counted as
        // inside /t/a.
        final Path filePath = file.toPath().toAbsolutePath().normalize();
        String[] sourcePaths = WebServerContext.getTemplateSourcePaths();
        if ( sourcePaths != null ) {
            for ( String path : sourcePaths ) {
                if ( !StringUtilities.isEmpty( path )
                        && filePath.startsWith( new File( path ).toPath().toAbsolutePath().normalize() )) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Puts the template into the store when the store has never seen it, or when the file on disk
     * changed after it was stored. It then builds dummy JSON from the stored template structure.
     * Every failure comes back as an invalid payload with a message, not as an exception.
     */
    @Override
    public TemplateSampleDataPayload createSampleData( String templatePath, String templateFullPath, boolean jsonFormat ) {
        if ( StringUtilities.isEmpty( templatePath )) {
            return new TemplateSampleDataPayload(false, 
                    "Please choose a template first.", "");
        }
        
        final TemplateStore store = TemplateStoreFactory.getStore();
        
        TemplateIdentifier tid;
        try {
            tid = TemplateIdentifier.fromPath( templatePath );
            long templateLastCached = store.getTemplateStoredTime( tid );
            // A stored time of -1 is the store's answer for a template it does not hold.
            if (  templateLastCached == -1 ) {
                // the template is not known to the store yet
                log.info("Loading NEW template into cache");
                TemplateSampleDataPayload result = loadTemplate(tid, new File(templateFullPath));
                // loadTemplate returns null on success, so only a non-null invalid payload stops
                // the method here.
                if ( result != null && ! result.valid ) {
                    // there was an error
                    return result;
                }
            } else {
                // check if the template is newer
                final File f = new File( templateFullPath );
                // An unreadable file is not reloaded, so the stored version is used as is. A file
                // modified after the stored time is loaded again.
                if ( f.canRead() && f.lastModified() > templateLastCached ) {
                    log.info("Loading UPDATED template into cache");
                    // updated, so load again
                    TemplateSampleDataPayload result = loadTemplate(tid, new File(templateFullPath));
                    if ( result != null && ! result.valid ) {
                        // there was an error
                        return result;
                    }
                }
            }
            
            final StringBuilder sb = new StringBuilder();
            // If the structure lookup still cannot find the template, TemplateNotFoundException
            // leads to the hint below.
            createSampleJSONDataForTemplate(tid, sb);
            
            return new TemplateSampleDataPayload( true, null, sb.toString() );
            
        } catch ( TemplateNotFoundException tnfe ) {
            return new TemplateSampleDataPayload( false, 
                    "Please use the Test to render the template first, then try again",
                    "" );
        } catch ( TemplateStoreException tse ) {
            log.error("Unable to read template structure", tse);
            return new TemplateSampleDataPayload( false, 
                    "A Template Store problem occurred. Please check the logs.",
                    "" );
        }
    }
    
    /**
     * Convert and load the template
     * 
     * @param tid
     * @param template
     * @return null, or a payload with an error message, if an error occurs
     * @throws TemplateStoreException
     */
    private TemplateSampleDataPayload loadTemplate(TemplateIdentifier tid, File template )
                                                throws TemplateStoreException {
        // Conversion and I/O failures all map to the same generic payload after logging.
        // TemplateStoreException passes up to createSampleData, which reports it with the same
        // message.
        try {
            StoreHelper.storeTemplate(tid, 
                                        template, 
                                        TemplateStoreFactory.getStore());
            return null;
        } catch (IOException e) {
            log.error("Unable to load the template", e);
            return new TemplateSampleDataPayload(false, 
                        "A Template Store problem occurred. Please check the logs.",
                        "");
        } catch (ConversionException e) {
            log.error("Unable to load the template", e);
            return new TemplateSampleDataPayload(false, 
                        "A Template Store problem occurred. Please check the logs.",
                        "");
        } catch (NoConvertersRunningException e) {
            log.error("Unable to load the template", e);
            return new TemplateSampleDataPayload(false, 
                    "A Template Store problem occurred. Please check the logs.",
                    "");
        }
    }

    private static void createSampleJSONDataForTemplate(TemplateIdentifier templateId, final StringBuilder sb) 
                                                        throws TemplateNotFoundException, TemplateStoreException {
        // TemplateStructureExtractor feeds the template's structure to this processor, whose
        // toString is then appended to sb as the dummy JSON text.
        JSONDummyDataTemplateStructureProcessor json = new JSONDummyDataTemplateStructureProcessor();
        TemplateStructureExtractor.process(json, templateId);
        sb.append( json.toString() );
    }
    
    
    /**
     * Recursively adds the subfolders and template files of root under templateRoot.
     * currentRelPath is the path of root relative to the source folder.
     */
    private static void addTemplates( final FileRepresentative templateRoot, final String currentRelPath, File root ) {
        
        if ( root.canRead() ) {
            // The filter is used only to visit each child. It always returns false, so the array
            // from listFiles is empty and discarded.
            root.listFiles(new FileFilter() {

                @Override
                public boolean accept(File child) {
                    String childName = child.getName();
                    
                    // Names starting with ~ or . are skipped, and for folders this also skips
                    // everything inside them.
                    if ( childName.startsWith("~") || childName.startsWith(".")) {
                        // ignore the "temporary" files
                        return false;
                    }
                    if ( child.isDirectory()) {
                        // A folder entry gets its parent's relative path, while its contents are
                        // added with the folder name appended. For example, folder "a" under the
                        // root is stored with "", and its file "x.doc" with "/a/x.doc".
                        final FileRepresentative rep = new FileRepresentative( child.getName(), currentRelPath, child.getPath(), true );

                        templateRoot.addChild( rep );
                        
                        addTemplates( rep, currentRelPath + "/" +  child.getName(), child );
                        
                    } else {
                        // Plain files are only listed when their extension is one of the template
                        // types.
                        if ( isTemplate( child )) {
                            final FileRepresentative rep = new FileRepresentative( child.getName(), currentRelPath + "/" +  child.getName(),
                                    child.getPath(), false );
                            templateRoot.addChild( rep );
                        }
                        
                    }
                    return false;
                }
            });
        }
    }
    
    private static boolean isTemplate( File f ) {
        // Lower-casing makes the check case-insensitive, so "Report.DOCX" counts while
        // "Report.pdf" does not.
        String name = f.getName().toLowerCase();
        
        if ( name.endsWith(".doc") 
             || name.endsWith(".docx") 
             || name.endsWith(".odt")
             || name.endsWith(".odf")) {
            return true;
        } else {
            return false;
        }
        
    }

    @Override
    public RenderResultBean render(String baseUrl, String templatePath, List<String> formats, String data) {
        RenderResultBean result ;
        try {
            // the render service of this server itself, whatever host the request names
            HttpServletRequest req = getThreadLocalRequest();
            result = RenderInvoker.render( req.getScheme() + "://localhost:" + req.getLocalPort()
                    + req.getContextPath() + "/", templatePath, formats, data) ;
        } catch ( MalformedURLException mue ) {
            log.error("Unable to render:", mue);
            result = new RenderResultBean().setErrorMessage("Unable to render:"+ mue.getMessage() );
        } catch ( IOException ioe ) {
            log.error("Unable to render:", ioe);
            result = new RenderResultBean().setErrorMessage("Unable to render:"+ ioe.getMessage() );
        }
        if ( log.isDebugEnabled()) {
            log.debug("RENDER:" + templatePath);
            log.debug("data:" + data);
        }
        return result;
    }
    
}
