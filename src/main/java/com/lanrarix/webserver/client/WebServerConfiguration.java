/*
 * Builds the browser-side admin console as two tabs, Configuration and Status, and talks to the
 * server through one async configuration service. onModuleLoad lays out the page, creates the
 * status panel before the config panel, and then calls loadConfigAndDisplay. That call fills both
 * tabs from a MultiPayloadBean, and through showConfiguration it records, by field name, which
 * form element shows each ConfigBean field. saveConfiguration reads the form back into a new
 * ConfigBean, validates it locally, then sends it. Validation errors from either side are mapped
 * back to form elements through registeredFields. Every dialog hides the status tab's display
 * frame while it is open and restores it on close, so statusPanel must exist before any dialog is
 * shown.
 */
package com.lanrarix.webserver.client;

import com.lanrarix.webserver.client.filebrowser.FileBrowserPanel;
import com.lanrarix.webserver.client.resources.DMImageBundle;
import com.lanrarix.webserver.shared.MultiPayloadBean;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.shared.ServerException;
import com.lanrarix.webserver.shared.ServerStatusBean;
import com.lanrarix.webserver.shared.StringUtilities;
import com.lanrarix.webserver.shared.TemplateSampleDataPayload;
import com.lanrarix.webserver.shared.config.ConfigBean;
import com.lanrarix.webserver.shared.config.InvalidConfigurationException;
import com.lanrarix.webserver.shared.config.InvalidFieldException;
import com.lanrarix.webserver.shared.config.ValidatableField;
import com.lanrarix.webserver.shared.filebrowser.FileRepresentative;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.RepeatingCommand;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.BorderStyle;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.NamedFrame;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.TabLayoutPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main GWT entry point for the configuration editor. This is GWT client
 * side code.
 * 
 */
public class WebServerConfiguration implements EntryPoint {

    /**
     * Icon bundle created by GWT deferred binding; the status tab takes its reload and create-data
     * images from it.
     */
    DMImageBundle ICONS = GWT.create(DMImageBundle.class);

    /**
     * Tab index 0 is Configuration and index 1 is Status, because onModuleLoad adds them in that
     * order; loadConfigAndDisplay relies on index 1.
     */
    TabLayoutPanel mainTabPanel;

    /**
     * Created by a field initializer, so it already exists when the ServerStatusPanel constructor
     * places it in the render form and when invokeRender updates it.
     */
    final RenderStatsPanel renderStatsPanel = new RenderStatsPanel();

    /**
     * Remote service proxy to talk to the server-side configuration service.
     */
    private final ConfigurationServiceAsync configService = GWT
            .create(ConfigurationService.class);

    /**
     * Null until onModuleLoad runs; saveConfiguration and showConfiguration read its fields
     * directly.
     */
    private ConfigPanel configPanel;
    /**
     * displayError and displayBlockingMessage call setDisplayFrameVisible on this panel, so it
     * must be assigned before either is first used.
     */
    private ServerStatusPanel statusPanel;
    /**
     * Shows "pending..." until a successful load replaces it with the server's version string; a
     * failed load leaves the placeholder.
     */
    private final Label versionLabel = new Label("pending...");

    /**
     * Base of every form row: a vertical stack with the input widget on top and a hidden error
     * label under it, which showInvalid and clearInvalid toggle.
     */
    private static abstract class FormElement extends VerticalPanel {
        protected final Widget widget;
        protected final Label errorField;

        public FormElement(Widget widget) {
            this.widget = widget;
            // The error label starts hidden and is added right after the widget, so a validation
            // message appears directly under its input.
            this.errorField = new InvalidLabel();
            errorField.addStyleName("serverResponseLabelError");
            errorField.setVisible(false);
            add(widget);
            add(errorField);
        }

        public Label getErrorField() {
            return errorField;
        }

        /**
         * Adds the constructor's error label to the panel a second time; subclasses call it before
         * they append any extra widget, such as the password "show" checkbox.
         */
        protected void addErrorField() {
            add(errorField);
        }

        public Widget getWidget() {
            return widget;
        }

        /**
         * Only FocusWidget inputs respond; any other widget type passed to the constructor
         * silently ignores enable and disable requests.
         */
        public void setEnabled(boolean enabled) {
            if (widget instanceof FocusWidget) {
                ((FocusWidget) widget).setEnabled(enabled);
            }
        }
    }

    /**
     * Text-valued form element; saveConfiguration reads each of these with getText().trim() when
     * it builds the bean to save.
     */
    private static abstract class FormTextField extends FormElement {
        public FormTextField(Widget widget) {
            super(widget);
        }

        public abstract String getText();

        public abstract void setText(String value);
    }

    /**
     * Boolean form element used for the mail-service switch; its value drives setMailEnabledStates
     * and is saved as a boolean.
     */
    private static class CheckBoxField extends FormElement {
        private final CheckBox checkBox;

        public CheckBoxField(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;

        }

        public boolean getValue() {
            return checkBox.getValue();
        }

        public void setValue(boolean value) {
            checkBox.setValue(value);
        }
    }

    /**
     * Ties a "show" checkbox to a password input. Ticking the box reveals the text, and unticking
     * it masks the text again.
     */
    private static class PasswordFieldChangeHandler implements ValueChangeHandler<Boolean> {
        private final Widget related;

        public PasswordFieldChangeHandler(Widget related) {
            this.related = related;
        }

        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
            // A ticked box gives TRUE, so password is false and the input becomes type text. FALSE
            // masks the input. A null value is not FALSE, so it also reveals the text.
            togglePasswordField(related, Boolean.FALSE.equals(event.getValue()));
        }
    }

    /**
     * Changes the DOM input's type attribute in place, so an ordinary TextBox can be masked or
     * unmasked without replacing the widget.
     */
    public static void togglePasswordField(Widget field, boolean password) {
        field.getElement().setAttribute("type", password ? "password" : "text");
    }

    private static class TextField extends FormTextField {
        private final TextBox mainField;

        public TextField(TextBox mainField) {
            this(mainField, false);
        }

        /**
         * Inputs are fixed at 350px wide with 2px padding. In password mode the box starts masked,
         * and a "show" checkbox is appended below the error label.
         */
        public TextField(TextBox mainField, boolean password) {
            super(mainField);
            mainField.setWidth("350px");
            mainField.getElement().getStyle().setPadding(2, Unit.PX);
            this.mainField = mainField;
            addErrorField();
            if (password) {
                togglePasswordField(mainField, true);
                CheckBox hideShow = new CheckBox("show");
                add(hideShow);
                hideShow.addValueChangeHandler(new PasswordFieldChangeHandler(mainField));
            }
        }

        @Override
        public String getText() {
            return mainField.getText();
        }

        @Override
        public void setText(String value) {
            mainField.setText(value);
        }
    }

    /**
     * Wraps GWT's own TextArea, written with its full package name because this nested class has
     * the same simple name. The area shows four visible lines at 350px wide.
     */
    private static class TextArea extends FormTextField {
        private final com.google.gwt.user.client.ui.TextArea mainField;

        public TextArea(com.google.gwt.user.client.ui.TextArea mainField) {
            super(mainField);
            mainField.setWidth("350px");
            mainField.setVisibleLines(4);
            mainField.getElement().getStyle().setPadding(2, Unit.PX);
            this.mainField = mainField;
            addErrorField();
        }

        @Override
        public String getText() {
            return mainField.getText();
        }

        @Override
        public void setText(String value) {
            mainField.setText(value);
        }
    }

    /**
     * Unlike the other text fields, its text is the file input's name attribute, not the chosen
     * file. The constructor does not call addErrorField.
     */
    static class FileChooserField extends FormTextField {

        private final FileUpload mainField;

        public FileChooserField(FileUpload mainField) {
            super(mainField);
            this.mainField = mainField;
        }

        public FileUpload getField() {
            return mainField;
        }

        @Override
        public void setText(String value) {
            mainField.setName(value);
        }

        @Override
        public String getText() {
            return mainField.getName();
        }
    }

    /**
     * The Configuration tab: a two-column table of labelled inputs with a Save button. Its field
     * members are read and written directly by showConfiguration, setValues and saveConfiguration.
     */
    private class ConfigPanel extends HorizontalPanel {

        final Button saveButton = new Button("Save");

        /**
         * Admin password and access key are TextBoxes in password mode, so each gets a masking
         * type attribute and a "show" toggle.
         */
        final FormTextField adminPassword = new TextField(new TextBox(), true);
        final FormTextField accessKey = new TextField(new TextBox(), true);

        /**
         * License key and custom settings are four-line text areas. Custom settings expects one
         * key=value pair per line, as its tooltip says.
         */
        final FormTextField licenseKey = new TextArea(new com.google.gwt.user.client.ui.TextArea());
        final FormTextField officeLocation = new TextField(new TextBox());

        final FormTextField templatesSource = new TextField(new TextBox());

        final FormTextField workingArea = new TextField(new TextBox());
        final FormTextField templateMarkupPrefix = new TextField(new TextBox());
        final FormTextField templateMarkupSuffix = new TextField(new TextBox());
        final FormTextField customProperties = new TextArea(new com.google.gwt.user.client.ui.TextArea());

        /**
         * Same CheckBox instance that mailServiceEnabled wraps; the constructor fetches it again
         * through getWidget() to attach the click handler.
         */
        CheckBox cb = new CheckBox("Enable Mail Server");
        final CheckBoxField mailServiceEnabled = new CheckBoxField(cb);
        
        final FormTextField mailServerHostName = new TextField(new TextBox());
        final FormTextField mailServerHostPort = new TextField(new TextBox());
        final FormTextField mailServerUserName = new TextField(new TextBox());
        /**
         * A PasswordTextBox built without the password flag, so it is masked by its own widget
         * type and has no "show" toggle.
         */
        final FormTextField mailServerUserPw = new TextField(new PasswordTextBox());
        final FormTextField mailServerConnectTimeout = new TextField(new TextBox());
        final FormTextField mailServerEmailFromAddr = new TextField(new TextBox());

        /**
         * Puts the label in column 0 and the widget in column 1. The tooltip goes on the whole
         * row's element, so hovering anywhere in the row shows it. A null tooltip sets no title.
         */
        private void addRow(FlexTable table, int row, String label, Widget widget, String rowToolTip) {
            table.setText(row, 0, label);
            table.setWidget(row, 1, widget);

            if (rowToolTip != null) {
                table.getRowFormatter().getElement(row).setTitle(rowToolTip);
            }
        }

        public ConfigPanel() {
            FlexTable table = new FlexTable();
            // Each addRow uses row++ and so takes the next index: the nine general settings fill
            // rows 0 to 8, the spacer row 9, and the seven mail settings rows 10 to 16, which
            // leaves row at 17 for the Save button.
            int row = 0;
            addRow(table, row++, "Admin Password", adminPassword,
                    "If not blank, specifies the password for access to this web console.\nChanges take immediate effect after saving, even without restarting.");
            addRow(table, row++, "Access Key", accessKey,
                    "If not blank, forms the accessKey for access to the web services (REST).\nChanges take immediate effect after saving, even without restarting.");
            addRow(table, row++, "License Key", licenseKey, "Your license key supplied to run Lanrarix web server.\nRestart required.");
            addRow(table, row++, "Open Office location", officeLocation, "The location of the Open Office installation.\nRestart required.");
            addRow(table, row++, "Source Templates From", templatesSource, "The location of your templates.\nRestart required.");
            addRow(table, row++, "Working Area", workingArea,
                    "A semi-temporary working area for Lanrarix.  If in temp make sure it is not periodically cleaned up.  Lanrarix will create this directory if it does not exist.\nRestart required.");
            addRow(table, row++, "Template Markup Prefix", templateMarkupPrefix, "The prefix to use for identifying template fields.\nRestart required.");
            addRow(table, row++, "Template Markup Suffix", templateMarkupSuffix, "The suffix to use for identifying template fields.\nRestart required.");
            addRow(table, row++, "Custom Settings", customProperties,
                    "Other lanrarix properties can be set here.  Put properties in the format key=value on one line each.\nRestart required.");

            // spacer
            addRow(table, row++, "", new Label(""), null);

            addRow(table, row++, "Enable Mail service", mailServiceEnabled, "Enable Mail service.\nRestart required.");
            addRow(table, row++, "Mail Server Host", mailServerHostName, "Mail Server Host.\nRestart required.");
            addRow(table, row++, "Mail Server Port", mailServerHostPort, "Mail Server Port.\nRestart required.");
            addRow(table, row++, "Mail Server User Name", mailServerUserName, "Mail Server User Name - can be left blank if your email server doesn't require authentication.\nRestart required.");
            addRow(table, row++, "Mail Server User Password", mailServerUserPw, "Mail Server User Password.\nRestart required.");
            addRow(table, row++, "Mail Server Connection Timeout", mailServerConnectTimeout, "Mail Server Connection Timeout.\nRestart required.");
            addRow(table, row++, "Mail Server Email Sender Address", mailServerEmailFromAddr, "The email address that will appear as the sender.\nRestart required.");

            table.setWidget(row, 1, saveButton);
            table.getFlexCellFormatter().setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_RIGHT);
            add(table);

            // A click handler is used because a user click changes the value; when setValues sets
            // the value from code, it calls setMailEnabledStates itself.
            CheckBox cb = (CheckBox) mailServiceEnabled.getWidget();
            cb.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    setMailEnabledStates();
                }
            });

            // Save button
            saveButton.addStyleName("sendButton");
            saveButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // The button stays disabled while the save request is pending, and is enabled
                    // again when saveConfiguration runs the task with its outcome.
                    saveButton.setEnabled(false);
                    // The second argument, true, asks saveConfiguration to pop up a "Configuration
                    // Saved" dialog on success.
                    saveConfiguration(new PostAsyncTask() {

                        @Override
                        public void run(boolean taskSucceeded) {
                            saveButton.setEnabled(true);
                        }
                    }, true);
                }
            });
        }

        /**
         * Copies each ConfigBean field's string value into its input. The mail flag is the only
         * field converted before display.
         */
        public void setValues(ConfigBean configBean) {
            adminPassword.setText(configBean.getAdminPassword().getValue());
            accessKey.setText(configBean.getAccessKey().getValue());
            licenseKey.setText(configBean.getLicenseKey().getValue());
            officeLocation.setText(configBean.getOfficeLocation().getValue());

            templatesSource.setText(configBean.getTemplatesSource().getValue());

            workingArea.setText(configBean.getWorkingArea().getValue());
            templateMarkupPrefix.setText(configBean.getTemplateMarkupPrefix().getValue());
            templateMarkupSuffix.setText(configBean.getTemplateMarkupSuffix().getValue());
            customProperties.setText(configBean.getCustomProperties().getValue());

            boolean mailEnabled = false;
            // A blank stored flag means disabled. Otherwise Boolean.valueOf decides, so "true" or
            // "TRUE" enables mail, while "yes" or "1" leaves it disabled.
            if (!StringUtilities.isEmpty(configBean.getMailServiceEnabled().getValue())) {
                mailEnabled = Boolean.valueOf(configBean.getMailServiceEnabled().getValue()).booleanValue();
            }
            mailServiceEnabled.setValue(mailEnabled);

            mailServerHostName.setText(configBean.getMailServerHostName().getValue());
            mailServerHostPort.setText(configBean.getMailServerHostPort().getValue());
            mailServerUserName.setText(configBean.getMailServerUserName().getValue());
            mailServerUserPw.setText(configBean.getMailServerUserPW().getValue());
            mailServerConnectTimeout.setText(configBean.getMailServerConnectionTimeout().getValue());
            mailServerEmailFromAddr.setText(configBean.getMailServerEmailFromAddr().getValue());

            // Setting the checkbox from code fires no click, so the dependent mail inputs are
            // enabled or disabled here to match the loaded flag.
            setMailEnabledStates();
        }

        /**
         * All six mail inputs follow the checkbox. A disabled input still holds its text, and
         * saveConfiguration reads all of them whether or not mail is enabled.
         */
        private void setMailEnabledStates() {
            mailServerHostName.setEnabled(mailServiceEnabled.getValue());
            mailServerHostPort.setEnabled(mailServiceEnabled.getValue());
            mailServerUserName.setEnabled(mailServiceEnabled.getValue());
            mailServerUserPw.setEnabled(mailServiceEnabled.getValue());
            mailServerConnectTimeout.setEnabled(mailServiceEnabled.getValue());
            mailServerEmailFromAddr.setEnabled(mailServiceEnabled.getValue());
        }

    }

    /**
     * The Status tab. A 6em header shows engine status, the Restart button and the render URL.
     * Below it, a split panel holds the template browser, render form and stats on the left
     * (290px) and the result frame filling the rest.
     */
    private class ServerStatusPanel extends DockLayoutPanel {

        final Button restartButton = new Button("Restart");
        final Label engineStatus = new Label();
        final Label renderUrl = new Label();

        final FileBrowserPanel fileBrowser = new FileBrowserPanel();

        /**
         * Named frame that shows fetched render results; the dialog helpers hide it while a dialog
         * is open and show it again afterwards.
         */
        final NamedFrame pdfDisplayFrame = new NamedFrame("renderResultPanel");

        public ServerStatusPanel() {
            // EM units on this dock panel make addNorth(table, 6) a 6em header band.
            super(Unit.EM);

            FlexTable table = new FlexTable();
            int row = 0;

            table.setText(row, 0, "Engine:");
            engineStatus.setWidth("300px");
            table.setWidget(row, 1, engineStatus);

            table.setWidget(row, 2, restartButton);
            table.getRowFormatter().getElement(row).setTitle("The current status of the Engine");
            table.getRowFormatter().getElement(row).getStyle().setPaddingTop(10, Unit.PX);

            row++;
            table.setText(row, 0, "Render URL:");
            table.setWidget(row, 1, renderUrl);
            // The URL cell spans columns 1 and 2, so it runs under both the status label and the
            // Restart button.
            table.getFlexCellFormatter().setColSpan(row, 1, 2);
            table.getRowFormatter().getElement(row).setTitle("Use this URL to call the Render REST service");
            this.addNorth(table, 6);
            
            SplitLayoutPanel testPanel = new SplitLayoutPanel();
            testPanel.getElement().getStyle().setPadding(5, Unit.PX);
            
            VerticalPanel renderForm = new VerticalPanel();
            renderForm.setWidth("100%");
            FlexTable formTable = new FlexTable();
            formTable.setWidth("100%");
            formTable.addStyleName("formTable");
            renderForm.add(formTable);

            renderStatsPanel.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.BOTTOM);

            // Template list
            row = 0;
            formTable.setText(row, 0, "Templates");
            Image reloadIcon = new Image(ICONS.reloadImage());
            reloadIcon.getElement().getStyle().setMarginTop(3, Style.Unit.PX);
            reloadIcon.getElement().getStyle().setMarginBottom(3, Style.Unit.PX);
            reloadIcon.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);

            formTable.setWidget(row, 1, reloadIcon);
            formTable.getFlexCellFormatter().setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_RIGHT);

            formTable.getRowFormatter().setStyleName(row, "formHeadingRow");
            reloadIcon.setTitle("Refresh the template list");
            // Reloads the template list from the server. A blocking dialog without animation
            // covers the page until the callback or the catch below hides it.
            reloadIcon.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    final DialogBox dlg = displayBlockingMessage("Restarting", "The server is restarting, please wait...",
                            false);
                    // The catch handles a ServerException thrown while the call is issued, so the
                    // dialog is hidden on that path too.
                    try {
                        configService.getTemplates(new AsyncCallback<List<FileRepresentative>>() {
                            @Override
                            public void onFailure(Throwable e) {
                                dlg.hide();
                                displayError("Unexpected Error", "Unable to reload templates", e);
                            }

                            @Override
                            public void onSuccess(List<FileRepresentative> result) {
                                dlg.hide();
                                fileBrowser.setFiles(result);
                                // An auto-hide popup, so a click elsewhere also closes it before
                                // the timer does.
                                final PopupPanel popup = new PopupPanel(true);
                                Label lbl = new Label("Templates Refreshed");
                                lbl.addStyleName("generalPopupContent");
                                popup.setStyleName("generalPopup");
                                popup.setWidget(lbl);
                                popup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {

                                    @Override
                                    public void setPosition(int offsetWidth, int offsetHeight) {
                                        // The popup sits 10px to the right of the icon and 20px
                                        // above the icon's top; an icon at left 100, width 16, top
                                        // 200 puts it at (126, 180).
                                        int left = reloadIcon.getAbsoluteLeft() + reloadIcon.getWidth() + 10;
                                        int top = reloadIcon.getAbsoluteTop() - 20;
                                        popup.setPopupPosition(left, top);
                                    }
                                });
                                // The command returns false, so it runs once, 2000 ms after
                                // scheduling, and hides the "Templates Refreshed" popup.
                                Scheduler.get().scheduleFixedDelay(new RepeatingCommand() {

                                    @Override
                                    public boolean execute() {
                                        popup.hide();
                                        return false;
                                    }
                                }, 2000);
                            }
                        });
                    } catch (ServerException e) {
                        dlg.hide();
                        displayError("Unexpected Error", "Unable to reload templates", e);
                    }
                }
            });

            row++;
            // The file browser scrolls inside a 150px-tall bordered box that spans both columns of
            // the form table.
            final ScrollPanel sp = new ScrollPanel(fileBrowser);
            sp.setSize("100%", "150px");
            sp.getElement().getStyle().setBorderStyle(BorderStyle.SOLID);
            sp.getElement().getStyle().setBorderWidth(1, Unit.PX);
            fileBrowser.setWidth("100%");

            formTable.setWidget(row, 0, sp);
            formTable.getFlexCellFormatter().setColSpan(row, 0, 2);
            
            // Starts disabled; the selection handler enables it only when a file, not a folder, is
            // selected and the page was loaded from a local address.
            final Button openTemplateButton = new Button("Open");
            openTemplateButton.setEnabled(false);
            
            // determine if we are running locally or not
            String baseUrl = GWT.getHostPageBaseURL();
            boolean runningLocally = false;
            if (baseUrl.startsWith("http://127.0.0.1") || baseUrl.startsWith("https://127.0.0.1")
                    || baseUrl.startsWith("http://localhost") || baseUrl.startsWith("https://localhost")) {
                runningLocally = true;
            }
            // A final copy so the anonymous selection handler below can capture the flag.
            final boolean fRunningLocally = runningLocally;

            if (fRunningLocally) {
                openTemplateButton.setTitle("Open the selected template");
            } else {
                openTemplateButton.setTitle("You can only open templates when running locally");
            }
            openTemplateButton.getElement().getStyle().setMarginBottom(14, Style.Unit.PX);
            
            fileBrowser.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
                @Override
                public void onSelectionChange(SelectionChangeEvent event) {
                    // The button is updated only for events from a SingleSelectionModel; an empty
                    // selection or a folder disables it.
                    if (event.getSource() instanceof SingleSelectionModel<?>) {
                        FileRepresentative selected = fileBrowser.getSelected();
                        if (selected != null && !selected.isFolder()) {
                            openTemplateButton.setEnabled(fRunningLocally);
                        } else {
                            openTemplateButton.setEnabled(false);
                        }
                    }
                }
            });

            openTemplateButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Clicking with no selection shows an error dialog and sends no request. With
                    // a selection, the template's absolute path is sent and only failures are
                    // reported; the success callback is empty.
                    try {
                        FileRepresentative selected = fileBrowser.getSelected();
                        if (selected == null) {
                            displayError("Cannot Open Template", "Please select a template to open", null);
                        } else {
                            configService.viewTemplate(selected.getAbsPath(), new AsyncCallback<Void>() {

                                @Override
                                public void onFailure(Throwable caught) {
                                    displayError("Unexpected Error", "Unable to Open Template", caught);
                                }

                                @Override
                                public void onSuccess(Void result) {
                                }
                            });
                        }
                    } catch (ServerException e) {
                        displayError("Unexpected Error", "Unable to Open Template", e);
                    }
                }
            });
            

            // Rows so far: 0 is the Templates heading, 1 the browser and 2 the Open button; this
            // block puts the Formats heading at row 3.
            row++;
            formTable.setWidget(row, 1, openTemplateButton);
            formTable.getFlexCellFormatter().setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_RIGHT);
            
            row++;
            formTable.setText(row, 0, "Formats");
            formTable.getRowFormatter().setStyleName(row, "formHeadingRow");
            formTable.getFlexCellFormatter().setColSpan(row, 0, 2);
            formTable.getRowFormatter().getElement(row).getStyle().setHeight(33.0, Unit.PX);
            
            // Three increments come before the format panel is placed, so the checkboxes land at
            // row 6 and rows 4 and 5 get no cells.
            row++;

            HorizontalPanel formatPanel = new HorizontalPanel();
            formatPanel.getElement().getStyle().setPaddingBottom(14, Style.Unit.PX);
            formatPanel.setWidth("100%");
            // PDF starts ticked and DOC and ODT start unticked, so a render request asks for PDF
            // alone unless the user changes the boxes.
            final CheckBox formatPDF = new CheckBox("PDF");
            formatPDF.setName("formatPDF");
            formatPDF.setValue(true);
            formatPanel.add(formatPDF);

            row++;
            final CheckBox formatDOC = new CheckBox("DOC");
            formatDOC.setName("formatDOC");
            formatDOC.setValue(false);
            formatPanel.add(formatDOC);

            row++;
            final CheckBox formatODT = new CheckBox("ODT");
            formatODT.setName("formatODT");
            formatODT.setValue(false);
            formatPanel.add(formatODT);

            formTable.setWidget(row, 0, formatPanel);
            formTable.getFlexCellFormatter().setColSpan(row, 0, 2);

            // Field for the render data
            row++;
            final com.google.gwt.user.client.ui.TextArea dataField = new com.google.gwt.user.client.ui.TextArea();
            dataField.addStyleName("fullWidthTextArea");
            dataField.setVisibleLines(4);
            dataField.setName("data");

            Image createDataIcon = new Image(ICONS.createData());
            createDataIcon.getElement().getStyle().setMarginTop(3, Style.Unit.PX);
            createDataIcon.getElement().getStyle().setMarginBottom(3, Style.Unit.PX);
            createDataIcon.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);

            createDataIcon.setTitle("Create Dummy Data based on Template");
            formTable.setWidget(row, 1, createDataIcon);
            formTable.getFlexCellFormatter().setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_RIGHT);

            // Needs a selected template. It sends the selected file path, the absolute path and
            // the flag true. A valid result replaces the data area's text; an invalid one shows
            // the server's message and leaves the text as it was.
            createDataIcon.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    FileRepresentative selected = fileBrowser.getSelected();
                    if (selected == null) {
                        displayError("Cannot Create Data", "Please select a template", null);
                        return;
                    }
                    configService.createSampleData(fileBrowser.getSelectedFilePath(), selected.getAbsPath(),
                            true, new AsyncCallback<TemplateSampleDataPayload>() {

                                @Override
                                public void onFailure(Throwable caught) {
                                    displayError("Unexpected Error", "Unable to create data", caught);
                                }

                                @Override
                                public void onSuccess(TemplateSampleDataPayload result) {
                                    if (result.valid) {
                                        dataField.setText(result.data);
                                    } else {
                                        displayError("Unable to create sample data", result.invalidMessage, null);
                                    }
                                }
                            });
                }
            });

            formTable.setText(row, 0, "Data");
            formTable.getRowFormatter().setStyleName(row, "formHeadingRow");

            row++;
            formTable.setWidget(row, 0, dataField);
            formTable.getFlexCellFormatter().setColSpan(row, 0, 2);

            // Hidden field for the template file name
            row++;
            // Holds the selected template path. The Test handler sets it immediately before
            // reading it back for invokeRender.
            final Hidden templateNameField = new Hidden();
            templateNameField.setName("templateName");
            formTable.setWidget(row, 0, templateNameField);

            // Submit button
            row++;
            Button submitButton = new Button("Test");
            submitButton.setTitle("Render the selected template using the data provided (if any)");
            formTable.setWidget(row, 1, submitButton);
            formTable.getFlexCellFormatter().setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_RIGHT);
            submitButton.addClickHandler(new ClickHandler() {

                /**
                 * Renders the selected template in the chosen formats using the
                 * data provided.
                 */
                @Override
                public void onClick(ClickEvent event) {
                    // The selection is read at click time, so the render uses whatever is selected
                    // at that moment, not the selection when the data was created.
                    templateNameField.setValue(fileBrowser.getSelectedFilePath());
                    
                    // Formats are collected in the fixed order doc, pdf, odt, whatever order the
                    // boxes appear in; ticking PDF and ODT sends ["pdf", "odt"], and ticking none
                    // sends an empty list.
                    List<String> formats = new ArrayList<String>();
                    if (formatDOC.getValue())
                        formats.add("doc");
                    if (formatPDF.getValue())
                        formats.add("pdf");
                    if (formatODT.getValue())
                        formats.add("odt");
                    
                    invokeRender(GWT.getHostPageBaseURL(), templateNameField.getValue(), formats, dataField.getValue());
                }
            });

            renderStatsPanel.getElement().getStyle().setBackgroundColor("rgb(250,250,250)");

            // Pixel units: the stats panel takes an 80px band at the bottom and the form scrolls
            // in the centre, with horizontal overflow hidden so the 290px column never scrolls
            // sideways.
            DockLayoutPanel formAndStatsPanel = new DockLayoutPanel(Unit.PX);

            ScrollPanel spForm = new ScrollPanel(renderForm);
            spForm.getElement().getStyle().setOverflowX(Overflow.HIDDEN);
            formAndStatsPanel.addSouth(renderStatsPanel, 80);
            formAndStatsPanel.add(spForm);
            
            pdfDisplayFrame.setWidth("100%");
            pdfDisplayFrame.setHeight("100%");

            testPanel.addWest(formAndStatsPanel, 290);
            testPanel.add(pdfDisplayFrame);

            add(testPanel);

            // Restart button
            restartButton.addStyleName("sendButton");
            // Restart saves first, without a confirmation popup. restartServer runs only when the
            // save task reports success; otherwise the button is enabled again at once.
            restartButton.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    restartButton.setEnabled(false);
                    saveConfiguration(new PostAsyncTask() {

                        @Override
                        public void run(boolean taskSucceeded) {
                            // After a successful save, the button is enabled again when the
                            // restart reports its outcome, success or failure.
                            if (taskSucceeded) {
                                restartServer(new PostAsyncTask() {

                                    @Override
                                    public void run(boolean taskSucceeded) {
                                        restartButton.setEnabled(true);
                                    }
                                });
                            } else {
                                restartButton.setEnabled(true);
                            }
                        }
                    }, false);
                }
            });
        }

        public void setDisplayFrameVisible(boolean visible) {
            pdfDisplayFrame.setVisible(visible);
        }

        /**
         * Both status styles are removed before one is added, so repeated updates never leave
         * "serviceOperational" and "serviceNotOperational" on the label together.
         */
        public void setValues(ServerStatusBean status) {
            // A payload may come without a status bean; the panel then keeps what it shows.
            if (status == null) {
                return;
            }
            final boolean running = status.isRunning();
            engineStatus.setText(running ? "Running" : "Down");
            engineStatus.removeStyleName("serviceOperational");
            engineStatus.removeStyleName("serviceNotOperational");
            engineStatus.addStyleName(running ? "serviceOperational" : "serviceNotOperational");

            renderUrl.setText(status.getRenderUrl());
        }

        public void setTemplates(List<FileRepresentative> templates) {
            fileBrowser.setFiles(templates);
        }

        /**
         * Invokes the render service on the server.
         */
        private void invokeRender(String baseUrl, String templateName, List<String> formats, String data) {
            // A failed call clears the stats and shows the exception. A reply with isSucceeded
            // true updates the stats and loads the pickup file into the frame. A reply with it
            // false clears the stats and shows the server's error message.
            configService.render(baseUrl, templateName, formats, data, new AsyncCallback<RenderResultBean>() {

                @Override
                public void onFailure(Throwable caught) {
                    renderStatsPanel.clearDisplay();
                    displayError("Unable to render", "Invocation failed", caught);
                }

                public void onSuccess(RenderResultBean result) {
                    if (result.isSucceeded()) {
                        renderStatsPanel.update(result);
                        showRenderedDoc(result.getPickupFile());
                    } else {
                        renderStatsPanel.clearDisplay();
                        showRenderFailed(result.getErrorMessage());
                    }
                }
            });
        }

        /**
         * Called to show the rendered document in the display frame
         * 
         * @param tmpFileName
         *            the name of the rendered file to fetch
         */
        private void showRenderedDoc(String tmpFileName) {
            pdfDisplayFrame.setUrl(new StringBuilder(GWT.getHostPageBaseURL()).append("fetch?filename=").append(tmpFileName)
                    .toString());
        }

        /**
         * Handles a failed render request.
         */
        private void showRenderFailed(String errorMessage) {
            // displayError is given no Throwable, so the dialog shows errorMessage as it stands.
            displayError("Render Error", errorMessage, null);
        }
    }

    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {

        // put the page together
        DockLayoutPanel p = new DockLayoutPanel(Unit.EM);

        // Header row: logo in column 0, title in column 1, and the version label in column 2,
        // aligned to the bottom of the cell.
        FlexTable headerTable = new FlexTable();
        headerTable.setBorderWidth(0);
        Image logo = new Image("logo.gif");
        headerTable.setWidget(0, 0, logo);
        headerTable.setHTML(0, 1, "<h1>Tornado Server</h1>");
        versionLabel.getElement().getStyle().setMarginLeft(20, Unit.PX);
        versionLabel.getElement().getStyle().setMarginBottom(20, Unit.PX);
        headerTable.getFlexCellFormatter().setVerticalAlignment(0, 2, HasVerticalAlignment.ALIGN_BOTTOM);
        headerTable.setWidget(0, 2, versionLabel);

        // header
        HorizontalPanel heading = new HorizontalPanel();
        heading.setWidth("100%");
        heading.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        heading.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        heading.add(headerTable);

        Anchor logoutLink = new Anchor("logout", "/logout.jsp");
        logoutLink.setTitle("Logout");
        logoutLink.getElement().getStyle().setMarginRight(20, Unit.PX);
        logoutLink.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        logoutLink.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        heading.add(logoutLink);

        // The heading takes a 6em band at the top and an empty HTML takes a 2em band at the
        // bottom; the tab panel fills the rest.
        p.addNorth(heading, 6);
        p.addSouth(new HTML(" "), 2);

        mainTabPanel = new TabLayoutPanel(2, Unit.EM);
        mainTabPanel.getElement().getStyle().setMarginLeft(20, Unit.PX);
        mainTabPanel.getElement().getStyle().setMarginRight(20, Unit.PX);
        mainTabPanel.getElement().getStyle().setPaddingTop(20, Unit.PX);

        // statusPanel is created before loadConfigAndDisplay runs, because the loading dialog
        // calls statusPanel.setDisplayFrameVisible straight away.
        statusPanel = new ServerStatusPanel();
        configPanel = new ConfigPanel();
        mainTabPanel.add(configPanel, "Configuration");
        mainTabPanel.add(statusPanel, "Status");

        p.add(mainTabPanel);

        RootLayoutPanel.get().add(p);

        // Loading starts only after the page is attached, so the dialogs and the tab selection act
        // on widgets that are already on screen.
        loadConfigAndDisplay();
    }

    /**
     * Continuation for an async step; it receives true when the step's request succeeded and false
     * when it failed or was rejected.
     */
    private interface PostAsyncTask {
        void run(boolean taskSucceeded);
    }

    /**
     * Call the restart service. Should be done after validating and saving the form.
     * 
     */
    private void restartServer(final PostAsyncTask postRestartTask) {
        // While the restart runs, a blocking dialog covers the page. On success, the returned bean
        // refreshes the engine status and the template list before the task runs with true.
        final DialogBox restartBox = displayBlockingMessage("Restarting", "The server is restarting, please wait...");
        configService.restartServer(new AsyncCallback<MultiPayloadBean>() {
            @Override
            public void onFailure(Throwable caught) {
                restartBox.hide();
                displayError("Restart Error", "Unable to restart the server", caught);
                if (postRestartTask != null) {
                    postRestartTask.run(false);
                }
            }

            public void onSuccess(MultiPayloadBean bean) {
                restartBox.hide();
                statusPanel.setValues(bean.getStatusBean());
                statusPanel.setTemplates(bean.getTemplates());
                if (postRestartTask != null) {
                    postRestartTask.run(true);
                }
            }
        });
    }

    /**
     * The registry is cleared and rebuilt from this bean's field names, so validation messages
     * from later saves find the form element for each field.
     */
    private void showConfiguration(ConfigBean configBean) {
        registeredFields.clear();
        mapValidatable(configBean.getAdminPassword(), configPanel.adminPassword);
        mapValidatable(configBean.getAccessKey(), configPanel.accessKey);

        mapValidatable(configBean.getLicenseKey(), configPanel.licenseKey);
        mapValidatable(configBean.getOfficeLocation(), configPanel.officeLocation);

        mapValidatable(configBean.getTemplatesSource(), configPanel.templatesSource);

        mapValidatable(configBean.getWorkingArea(), configPanel.workingArea);
        mapValidatable(configBean.getTemplateMarkupPrefix(), configPanel.templateMarkupPrefix);
        mapValidatable(configBean.getTemplateMarkupSuffix(), configPanel.templateMarkupSuffix);
        mapValidatable(configBean.getCustomProperties(), configPanel.customProperties);

        // The mail flag maps to a CheckBoxField; showInvalid and clearInvalid work on any
        // FormElement, so it can be highlighted like the text inputs.
        mapValidatable(configBean.getMailServiceEnabled(), configPanel.mailServiceEnabled);
        mapValidatable(configBean.getMailServerHostName(), configPanel.mailServerHostName);
        mapValidatable(configBean.getMailServerHostPort(), configPanel.mailServerHostPort);
        mapValidatable(configBean.getMailServerUserName(), configPanel.mailServerUserName);
        mapValidatable(configBean.getMailServerUserPW(), configPanel.mailServerUserPw);
        mapValidatable(configBean.getMailServerConnectionTimeout(), configPanel.mailServerConnectTimeout);
        mapValidatable(configBean.getMailServerEmailFromAddr(), configPanel.mailServerEmailFromAddr);

        // The fields are registered before values are filled in, so the registry is complete
        // before the user can press Save.
        configPanel.setValues(configBean);
    }

    /**
     * Call the save service, should check for validity before save.
     * 
     * @param notifySave
     *            pop up a notification box showing success
     */
    private void saveConfiguration(final PostAsyncTask postSaveTask, final boolean notifySave) {
        // Builds a new bean from the form. Every text input is trimmed, so "  /tmp/work " is
        // stored as "/tmp/work", and the mail flag is passed as a boolean.
        final ConfigBean beanToSave = new ConfigBean();
        beanToSave.setAdminPassword(configPanel.adminPassword.getText().trim());
        beanToSave.setAccessKey(configPanel.accessKey.getText().trim());
        beanToSave.setLicenseKey(configPanel.licenseKey.getText().trim());
        beanToSave.setOfficeLocation(configPanel.officeLocation.getText().trim());
        beanToSave.setTemplatesSource(configPanel.templatesSource.getText().trim());
        beanToSave.setWorkingArea(configPanel.workingArea.getText().trim());
        beanToSave.setTemplateMarkupPrefix(configPanel.templateMarkupPrefix.getText().trim());
        beanToSave.setTemplateMarkupSuffix(configPanel.templateMarkupSuffix.getText().trim());
        beanToSave.setCustomProperties(configPanel.customProperties.getText().trim());
        beanToSave.setMailServiceEnabled(configPanel.mailServiceEnabled.getValue());
        beanToSave.setMailServerHostName(configPanel.mailServerHostName.getText().trim());
        beanToSave.setMailServerHostPort(configPanel.mailServerHostPort.getText().trim());
        beanToSave.setMailServerUserName(configPanel.mailServerUserName.getText().trim());
        beanToSave.setMailServerUserPW(configPanel.mailServerUserPw.getText().trim());
        beanToSave.setMailServerEmailFromAddr(configPanel.mailServerEmailFromAddr.getText().trim());
        
        // A blank timeout field stores 60000. Otherwise the trimmed text is parsed as a long, e.g.
        // " 30000 " becomes 30000; text that is no number is kept as typed, so validate marks it.
        long conTimeout = 60000;
        final String conTimeoutText = configPanel.mailServerConnectTimeout.getText().trim();
        try {
            if (!StringUtilities.isEmpty(conTimeoutText)) {
                conTimeout = Long.valueOf(conTimeoutText).longValue();
            }
            beanToSave.setMailServerConnectionTimeout(conTimeout);
        } catch (NumberFormatException e) {
            beanToSave.getMailServerConnectionTimeout().setValue(conTimeoutText);
        }
        
        try {
            // Old highlights are cleared before validation, so a field fixed since the last
            // attempt loses its error message even when another field still fails.
            clearInvalid();
            beanToSave.validate();
        } catch (InvalidConfigurationException e) {
            // Local validation failures highlight the fields, report false to the task and return
            // before any request is sent to the server.
            handleValidationProblem(e);
            if (postSaveTask != null) {
                postSaveTask.run(false);
            }
            return;
        }

        try {
            configService.saveConfiguration(beanToSave, new AsyncCallback<String>() {
                public void onFailure(Throwable caught) {
                    // A server-side InvalidConfigurationException is highlighted field by field,
                    // like a local one; any other failure gets a generic error dialog. Both paths
                    // then report false.
                    if (caught instanceof InvalidConfigurationException) {
                        handleValidationProblem((InvalidConfigurationException) caught);
                    } else {
                        displayError("Save Failed", "The save could not be completed.", caught);
                    }

                    if (postSaveTask != null) {
                        postSaveTask.run(false);
                    }
                }

                // The confirmation dialog shows the server's returned string and appears only when
                // notifySave is true. The task runs with true in either case.
                public void onSuccess(String result) {
                    if (notifySave) {
                        final DialogBox dialogBox = new DialogBox();
                        dialogBox.setGlassEnabled(true);
                        dialogBox.setText("Configuration Saved");
                        dialogBox.setAnimationEnabled(true);
                        final Button closeButton = new Button("Close");
                        closeButton.getElement().getStyle().setMarginTop(10, Unit.PX);
                        final VerticalPanel dialogVPanel = new VerticalPanel();
                        dialogVPanel.addStyleName("dialogVPanel");
                        dialogVPanel.add(new Label(result));
                        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
                        dialogVPanel.add(closeButton);
                        dialogBox.setWidget(dialogVPanel);

                        closeButton.addClickHandler(new ClickHandler() {
                            public void onClick(ClickEvent event) {
                                dialogBox.hide();
                            }
                        });
                        dialogBox.setText("Configuration Saved");
                        dialogBox.center();
                    }

                    if (postSaveTask != null) {
                        postSaveTask.run(true);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            displayError("Save Failed", "Unable to save configuration", e);
        } catch (InvalidConfigurationException e) {
            displayError("Save Failed", "Unable to save configuration", e);
        }
    }

    /**
     * Load the configuration from the web service and display
     */
    private void loadConfigAndDisplay() {
        // On failure only an error dialog appears, so the form stays empty and registeredFields
        // stays empty.
        final DialogBox pleaseWaitBox = displayBlockingMessage("Loading", "Please wait...");
        configService.loadConfiguration(new AsyncCallback<MultiPayloadBean>() {
            public void onFailure(Throwable caught) {
                pleaseWaitBox.hide();
                displayError("Configuration Error", "Unable to load configuration", caught);
            }

            public void onSuccess(MultiPayloadBean bean) {
                pleaseWaitBox.hide();
                // The Status tab is selected only when the payload has a status bean that reports
                // running; otherwise the Configuration tab stays in front.
                if (bean.getStatusBean() != null && bean.getStatusBean().isRunning()) {
                    // engine is running ok so display the status tab
                    mainTabPanel.selectTab(1);
                }
                versionLabel.setText(bean.getVersionString());
                showConfiguration(bean.getConfigBean());
                statusPanel.setValues(bean.getStatusBean());
                statusPanel.setTemplates(bean.getTemplates());
            }
        });
    }

    /**
     * Displays an error message
     */
    private void displayError(String title, String message, Throwable error) {
        // Modal-style error dialog with a glass overlay. It hides the display frame until the
        // Close button is clicked.
        final DialogBox dialogBox = new DialogBox();
        dialogBox.setText(title);
        dialogBox.setAnimationEnabled(true);
        dialogBox.setGlassEnabled(true);
        final Button closeButton = new Button("Close");
        closeButton.getElement().getStyle().setMarginTop(20, Unit.PX);
        final VerticalPanel dialogVPanel = new VerticalPanel();
        dialogVPanel.addStyleName("dialogVPanel");

        Label messageLabel;
        // With a Throwable, the label shows its class name, a colon and its message, for example
        // "java.lang.RuntimeException:boom", and the message argument is not shown. Without one,
        // the message argument is shown.
        if (error != null) {
            messageLabel = new Label(new StringBuilder(error.getClass().getName()).append(":").append(error.getMessage())
                    .toString());
        } else {
            messageLabel = new Label(message);
        }
        messageLabel.setWidth("200px");
        messageLabel.setWordWrap(true);
        // Long messages wrap at 200px and scroll inside a 250px-tall bordered box.
        ScrollPanel sp = new ScrollPanel(messageLabel);
        sp.setSize("100%", "250px");
        sp.getElement().getStyle().setBorderStyle(BorderStyle.SOLID);
        sp.getElement().getStyle().setBorderWidth(1, Unit.PX);

        dialogVPanel.add(sp);
        dialogVPanel.setSize("350px", "280px");
        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        dialogVPanel.add(closeButton);
        dialogBox.setWidget(dialogVPanel);
        closeButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                statusPanel.setDisplayFrameVisible(true);
                dialogBox.hide();
            }
        });

        statusPanel.setDisplayFrameVisible(false);
        dialogBox.center();
    }

    /**
     * Displays a non-modal message - will block input until hidden.
     * 
     * @return the message box - can be hidden by calling hide() on it.
     */
    private DialogBox displayBlockingMessage(String title, String msg) {
        // Uses animation by default; only the template reload asks for a dialog without it.
        return displayBlockingMessage(title, msg, true);
    }

    /**
     * Displays a non-modal message - will block input until hidden.
     * 
     * @return the message box - can be hidden by calling hide() on it.
     */
    private DialogBox displayBlockingMessage(String title, String msg, boolean animate) {
        // The dialog has no buttons; the caller must hide it. The glass overlay blocks clicks on
        // the page until then.
        final DialogBox dialogBox = new DialogBox();
        dialogBox.setText(title);
        dialogBox.setAnimationEnabled(animate);
        dialogBox.setGlassEnabled(true);
        final VerticalPanel dialogVPanel = new VerticalPanel();
        dialogVPanel.addStyleName("dialogVPanel");
        dialogVPanel.add(new Label(msg));
        dialogVPanel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        dialogBox.setWidget(dialogVPanel);

        statusPanel.setDisplayFrameVisible(false);

        // hide() fires the close event, so each caller's hide() also brings the display frame
        // back.
        dialogBox.addCloseHandler(new CloseHandler<PopupPanel>() {

            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                statusPanel.setDisplayFrameVisible(true);
            }
        });
        dialogBox.center();
        return dialogBox;

    }

    /**
     * Highlight the invalid fields from a validation problem.
     */
    private void handleValidationProblem(InvalidConfigurationException e) {
        // Each invalid field is matched through its name to a form element registered by
        // showConfiguration; names with no entry are skipped.
        for (InvalidFieldException ife : e.getInvalids()) {
            // find the matching field; none is registered when the configuration never loaded
            final FormElement field = registeredFields.get(ife.getField().getName());
            if (field != null) {
                showInvalid(field, ife.getMessage());
            }
        }
    }

    /**
     * Resets every registered element: the error label is hidden and the errorField style is
     * removed from the input widget, not from the wrapper panel.
     */
    private void clearInvalid() {
        for (FormElement field : registeredFields.values()) {
            field.getErrorField().setVisible(false);
            field.getWidget().removeStyleName("errorField");
        }
    }

    /**
     * Shows the message under the input and adds the errorField style to the input widget itself.
     */
    private void showInvalid(FormElement field, String errorMessage) {
        field.getErrorField().setVisible(true);
        field.getErrorField().setText(errorMessage);
        field.getWidget().addStyleName("errorField");
    }

    /**
     * Keyed by ValidatableField name. showConfiguration fills it, and clearInvalid and
     * handleValidationProblem read it, so lookups work only for names that match those registered
     * from the loaded bean.
     */
    private Map<String, FormElement> registeredFields = new HashMap<String, FormElement>();

    /**
     * A repeated name replaces the earlier mapping, so the last element registered under a name is
     * the one highlighted.
     */
    private void mapValidatable(ValidatableField field, FormElement displayField) {
        registeredFields.put(field.getName(), displayField);
    }

    /*
     * Simple style class for laying out the invalid field messages.
     */
    private static class InvalidLabel extends Label {
        public InvalidLabel() {
            this.addStyleName("serverResponseLabelError");
        }
    }

    /**
     * Simple panel for displaying rendering stats
     * 
     */
    private static class RenderStatsPanel extends VerticalPanel {
        /**
         * Values sit in column 1, next to their captions in column 0.
         */
        Label renderTime = new Label();
        Label renderSize = new Label();

        public RenderStatsPanel() {
            getElement().getStyle().setMarginTop(10, Unit.PX);

            this.setWidth("100%");
            FlexTable table = new FlexTable();
            int row = 0;
            table.setWidth("100%");
            // Row 0 holds the "Render Stats" caption, row 1 the time and row 2 the size.
            table.setText(row, 0, "Render Stats");
            row++;
            table.setText(row, 0, "Render Time:");
            table.setWidget(row, 1, renderTime);
            row++;
            table.setText(row, 0, "Render Size:");
            table.setWidget(row, 1, renderSize);

            add(table);
        }

        /**
         * Empties both values when a render fails, so the stats of an earlier successful render
         * are not left on screen.
         */
        public void clearDisplay() {
            renderTime.setText("");
            renderSize.setText("");
        }

        public void update(RenderResultBean renderResult) {
            // Appends units to the raw numbers; a result of 1250 ms and 48213 bytes shows "1250
            // millis" and "48213 bytes".
            renderTime.setText(new StringBuilder().append(renderResult.getRenderTimeMillis()).append(" millis").toString());
            renderSize.setText(new StringBuilder().append(renderResult.getRenderSizeBytes()).append(" bytes").toString());
        }
    }

}
