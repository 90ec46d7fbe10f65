/*
 * Builds the wizard page where the user names a new element and picks its type, processor group,
 * CCID and comment, and add options, then hands those choices to the enclosing AddElementWizard.
 * The constructor resolves the project's connection and the plugin preference store. createControl
 * builds every widget, fills them from the project and the stored preferences, and for add style 0
 * pre-fills and locks the element name and type. Each edit runs validateFields, which sets the
 * three validity flags that updatePageComplete reads to enable Next. When the wizard finishes, it
 * calls updateAddElementParameters to copy the widget values into the shared AddActionOptions and
 * check signout, and updatePreferenceStore to save remembered options.
 */
package com.ca.endevor.ui.wizards;

import com.ca.endevor.core.utils.TextUtils;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.ProcessorGroup;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The information page for add element.
 * 
 */

public class AddElementInfoPage extends WizardPage {

    /**
     * The first character must come from letters, digits, @ $ # . - or _, and later characters may
     * also be '{' or a space. Example: "AB C" and "A{1" match, while " AB" fails because it starts
     * with a space. validateFields checks the 1 to 256 length limit separately before this pattern
     * runs.
     */
    private final static Pattern ELEMENT_NAME_PATTERN = Pattern.compile("\\A[A-Za-z0-9@$#.\\-_]{1,1}[A-Za-z0-9@$#.\\-_{ ]*\\Z"); //$NON-NLS-1$
    /**
     * Appended to the default processor group's combo entry. It is exactly four characters long,
     * which is why updateAddElementParameters strips the last four characters to recover the group
     * name.
     */
    private static final String DEFAULT_PROCGRP_MARKER = " (D)"; //$NON-NLS-1$

    private Text textElementName;
    /**
     * Becomes true only when validateFields accepts the name and finds a type, or when add style 0
     * sets it directly. While it is false, Next stays disabled.
     */
    private boolean validElementName = false;
    private Text textEnvironment;
    private Text textStage;
    private Text textTypeDesc;
    private Text textProcGroupDesc;
    private Text textSystem;
    private Text textSubsystem;
    private Combo comboProcGroup;
    private Combo comboType;
    private Button btnUpperCaseElement;
    private Button btnAddToEndevor;
    private Button btnGenerateAfterAdd;
    private Button btnOverrideSignout;
    private Project project;
    private Connection conn;
    /**
     * Starts true so the CCID never blocks the page before validateFields has checked it.
     * validateFields clears it only after the name and type checks pass.
     */
    private boolean validCCID = true;
    /**
     * Starts true for the same reason as validCCID and is reset in the same place.
     */
    private boolean validComment = true;
    private AddActionOptions addOptions;
    private Button btnRememberOptions;
    private Button btnAlwaysOpenAODialog;
    private IPreferenceStore store;
    private Group grpCcidcomment;
    private Button btnOverrideCCIDComment;
    private Label labelCCID;
    private Text textCCID;
    private Label labelComment;
    private Text textComment;
    private Group grpTruncateLines;
    private Button btnTruncateAlways;
    private Button btnTruncateOnlySpaces;
    private Button btnTruncateNever;
    /**
     * Set by typeSelected when the chosen type's data format is "B". It forces truncate mode 2 in
     * updateAddElementParameters and stops updatePreferenceStore from saving the truncate choice.
     */
    private boolean isBinary = false;

    /**
     * Create the wizard page
     */
    public AddElementInfoPage(Project prj) {
        // The page name is a fixed key. The visible title and description come from Messages.
        super("wizardPage"); //$NON-NLS-1$
        setTitle(Messages.AddElementInfoPage_title);
        setDescription(Messages.AddElementInfoPage_description);

        project = prj;
        // Looks up the connection by the project's connection name. Type lists and processor
        // groups are read from this connection for the project's environment, entry stage and
        // system.
        conn = RepositoryController.getInstance().getConnection(project.getConnection());
        // get access to preference store
        store = UIPlugin.getDefault().getPreferenceStore();
    }

    @Override
    public void createControl(Composite parent) {
        // Only vertical scrolling is enabled. The minimum size set at the end of this method
        // decides when the scrollbar appears.
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);

        Composite container = new Composite(scrolledComposite, SWT.NONE);
        setControl(container);

        // The cast means this page only works inside AddElementWizard. The options object it
        // returns is read for the add style and source flags and supplies the pre-filled values.
        AddElementWizard wizard = (AddElementWizard)getWizard();
        addOptions = wizard.getAddOptions();

        // Use this listener for force to uppercase
        Listener upperCaseListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                event.text = event.text.toUpperCase();
            }
        };

        container.setLayout(new FormLayout());

        Group grpElement = new Group(container, SWT.NONE);
        FormData fd_grpElement = new FormData();
        fd_grpElement.right = new FormAttachment(100, -10);
        fd_grpElement.top = new FormAttachment(0, 10);
        fd_grpElement.left = new FormAttachment(0, 10);
        grpElement.setLayoutData(fd_grpElement);
        grpElement.setText(Messages.AddElementInfoPage_Element_grp);
        grpElement.setLayout(new FormLayout());

        textElementName = new Text(grpElement, SWT.BORDER);
        FormData fd_textElementName = new FormData();
        fd_textElementName.top = new FormAttachment(0, 10);
        fd_textElementName.right = new FormAttachment(100, -10);
        textElementName.setLayoutData(fd_textElementName);
        // Every change to the name revalidates and then refreshes page completion. The order
        // matters because updatePageComplete reads the flags that validateFields has just set.
        textElementName.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateFields();
                updatePageComplete();
            }
        });

        Label lblElementName = new Label(grpElement, SWT.NONE);
        // FormData can attach to widgets created later in this method, so each attachment is
        // filled in once both widgets exist.
        fd_textElementName.left = new FormAttachment(lblElementName, 10);
        FormData fd_lblElementName = new FormData();
        fd_lblElementName.top = new FormAttachment(textElementName, 3, SWT.TOP);
        lblElementName.setLayoutData(fd_lblElementName);
        lblElementName.setText(Messages.AddElementInfoPage_ElementName_text);

        btnUpperCaseElement = new Button(grpElement, SWT.CHECK);
        fd_lblElementName.left = new FormAttachment(btnUpperCaseElement, 0, SWT.LEFT);
        FormData fd_btnUpperCaseElement = new FormData();
        fd_btnUpperCaseElement.top = new FormAttachment(textElementName, 10);
        fd_btnUpperCaseElement.left = new FormAttachment(0, 10);
        btnUpperCaseElement.setLayoutData(fd_btnUpperCaseElement);
        btnUpperCaseElement.setText(Messages.AddElementInfoPage_UpperCaseName_check);
        // Upper-cases the text already in the field. Later typing is handled by the verify
        // listener below, and unchecking the box does not restore lowercase.
        btnUpperCaseElement.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doUpperCase();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        // force typed element name to upper case while the upper case option is checked
        textElementName.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                if (btnUpperCaseElement.getSelection()) {
                    e.text = e.text.toUpperCase();
                }
            }
        });

        // gets type list from conn
        List<Type> types = conn.getTypes(project.getEnvironmentName(), project.getEntryStage(), project.getSystemName());
        String[] typeOptions = new String[types.size()];

        for (int i = 0; i < types.size(); i++) {
            typeOptions[i] = types.get(i).getName();
        }

        comboType = new Combo(grpElement, SWT.NONE);
        FormData fd_comboType = new FormData();
        fd_comboType.top = new FormAttachment(btnUpperCaseElement, 10);
        comboType.setLayoutData(fd_comboType);
        // The combo is created with SWT.NONE, so it is editable and the user can type a type name
        // or file extension as well as pick one from the list.
        comboType.addListener(SWT.Verify, upperCaseListener);
        comboType.setItems(typeOptions);

        // Picking from the list runs typeSelected to fill the processor groups, then revalidates.
        // widgetDefaultSelected, which fires on Enter, is empty, so Enter does not run the lookup.
        comboType.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                typeSelected();
                validateFields();
                updatePageComplete();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        Label lblType = new Label(grpElement, SWT.NONE);
        FormData fd_lblType = new FormData();
        fd_lblType.top = new FormAttachment(comboType, 3, SWT.TOP);
        fd_lblType.left = new FormAttachment(lblElementName, 0, SWT.LEFT);
        lblType.setLayoutData(fd_lblType);
        lblType.setText(Messages.AddElementInfoPage_Type_combo);

        Label lblProcessorGroup = new Label(grpElement, SWT.NONE);
        FormData fd_lblProcessorGroup = new FormData();
        // The type combo's left edge is attached to the processor group label, not the type label,
        // so both combos start at the same x position.
        fd_comboType.left = new FormAttachment(lblProcessorGroup, 10);
        fd_lblProcessorGroup.left = new FormAttachment(0, 7);
        lblProcessorGroup.setLayoutData(fd_lblProcessorGroup);
        lblProcessorGroup.setText(Messages.AddElementInfoPage_ProcGroup_combo);

        Label lblEnvironment = new Label(grpElement, SWT.NONE);
        FormData fd_lblEnvironment = new FormData();
        fd_lblEnvironment.left = new FormAttachment(0, 7);
        lblEnvironment.setLayoutData(fd_lblEnvironment);
        lblEnvironment.setText(Messages.AddElementInfoPage_Environment_lbl);

        Label lblStage = new Label(grpElement, SWT.NONE);
        FormData fd_lblStage = new FormData();
        fd_lblStage.left = new FormAttachment(lblElementName, 0, SWT.LEFT);
        lblStage.setLayoutData(fd_lblStage);
        lblStage.setText(Messages.AddElementInfoPage_Stage_lbl);

        comboProcGroup = new Combo(grpElement, SWT.NONE);
        FormData fd_comboProcGroup = new FormData();
        fd_lblProcessorGroup.top = new FormAttachment(comboProcGroup, 3, SWT.TOP);
        fd_comboProcGroup.top = new FormAttachment(comboType, 10);
        fd_comboProcGroup.left = new FormAttachment(lblProcessorGroup, 10);
        // Ties the type combo's right edge to the processor group combo's right edge so the two
        // have the same width.
        fd_comboType.right = new FormAttachment(comboProcGroup, 0, SWT.RIGHT);
        comboProcGroup.setLayoutData(fd_comboProcGroup);

        // Runs once while the page is built, before any type is selected or any processor group
        // lookup runs in typeSelected or getProcDescription.
        prefetchProcGroups();

        // Choosing a group only refreshes its description. The chosen value is read later in
        // updateAddElementParameters.
        comboProcGroup.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                getProcDescription();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        textEnvironment = new Text(grpElement, SWT.BORDER);
        FormData fd_textEnvironment = new FormData();
        fd_lblEnvironment.top = new FormAttachment(textEnvironment, 3, SWT.TOP);
        fd_textEnvironment.top = new FormAttachment(comboProcGroup, 10);
        fd_textEnvironment.left = new FormAttachment(comboProcGroup, 0, SWT.LEFT);
        fd_textEnvironment.right = new FormAttachment(comboProcGroup, 0, SWT.RIGHT);
        textEnvironment.setLayoutData(fd_textEnvironment);
        // Environment, stage, system and subsystem are display-only. initializeValues fills them
        // from the project.
        textEnvironment.setEditable(false);

        textStage = new Text(grpElement, SWT.BORDER);
        fd_lblStage.top = new FormAttachment(textStage, 3, SWT.TOP);
        FormData fd_textStage = new FormData();
        fd_textStage.right = new FormAttachment(comboProcGroup, 0, SWT.RIGHT);
        fd_textStage.top = new FormAttachment(textEnvironment, 10);
        fd_textStage.left = new FormAttachment(comboProcGroup, 0, SWT.LEFT);
        // Attaching the stage text to the group's bottom edge is what gives the element group its
        // height.
        fd_textStage.bottom = new FormAttachment(100, -10);
        textStage.setLayoutData(fd_textStage);
        textStage.setEditable(false);

        textTypeDesc = new Text(grpElement, SWT.BORDER);
        FormData fd_textTypeDesc = new FormData();
        fd_textTypeDesc.right = new FormAttachment(100, -10);
        fd_textTypeDesc.top = new FormAttachment(comboType, 0, SWT.TOP);
        textTypeDesc.setLayoutData(fd_textTypeDesc);
        textTypeDesc.setEditable(false);

        Label lblTypeDesc = new Label(grpElement, SWT.NONE);
        FormData fd_lblTypeDesc = new FormData();
        fd_lblTypeDesc.top = new FormAttachment(lblType, 0, SWT.TOP);
        fd_lblTypeDesc.left = new FormAttachment(comboType, 70);
        fd_textTypeDesc.left = new FormAttachment(lblTypeDesc, 10);
        lblTypeDesc.setLayoutData(fd_lblTypeDesc);
        lblTypeDesc.setText(Messages.AddElementInfoPage_Description_lbl);

        Label lblProcGrpDesc = new Label(grpElement, SWT.NONE);
        FormData fd_lblProcGrpDesc = new FormData();
        fd_lblProcGrpDesc.top = new FormAttachment(lblProcessorGroup, 0, SWT.TOP);
        fd_lblProcGrpDesc.left = new FormAttachment(lblTypeDesc, 0, SWT.LEFT);
        lblProcGrpDesc.setLayoutData(fd_lblProcGrpDesc);
        lblProcGrpDesc.setText(Messages.AddElementInfoPage_Description_lbl);

        textProcGroupDesc = new Text(grpElement, SWT.BORDER);
        FormData fd_textProcGroupDesc = new FormData();
        fd_textProcGroupDesc.right = new FormAttachment(100, -10);
        fd_textProcGroupDesc.top = new FormAttachment(comboProcGroup, 0, SWT.TOP);
        fd_textProcGroupDesc.left = new FormAttachment(textTypeDesc, 0, SWT.LEFT);
        textProcGroupDesc.setLayoutData(fd_textProcGroupDesc);
        textProcGroupDesc.setEditable(false);

        Label lblSystem = new Label(grpElement, SWT.NONE);
        FormData fd_lblSystem = new FormData();
        fd_lblSystem.top = new FormAttachment(lblEnvironment, 0, SWT.TOP);
        fd_lblSystem.left = new FormAttachment(lblTypeDesc, 0, SWT.LEFT);
        lblSystem.setLayoutData(fd_lblSystem);
        lblSystem.setText(Messages.AddElementInfoPage_System_lbl);

        textSystem = new Text(grpElement, SWT.BORDER);
        FormData fd_textSystem = new FormData();
        fd_textSystem.right = new FormAttachment(100, -10);
        fd_textSystem.top = new FormAttachment(textEnvironment, 0, SWT.TOP);
        fd_textSystem.left = new FormAttachment(textTypeDesc, 0, SWT.LEFT);
        textSystem.setLayoutData(fd_textSystem);
        textSystem.setEditable(false);

        Label lblSubsystem = new Label(grpElement, SWT.NONE);
        FormData fd_lblSubsystem = new FormData();
        fd_lblSubsystem.top = new FormAttachment(lblStage, 0, SWT.TOP);
        fd_lblSubsystem.left = new FormAttachment(lblTypeDesc, 0, SWT.LEFT);
        lblSubsystem.setLayoutData(fd_lblSubsystem);
        lblSubsystem.setText(Messages.AddElementInfoPage_Subsystem_lbl);

        textSubsystem = new Text(grpElement, SWT.BORDER);
        FormData fd_textSubsystem = new FormData();
        fd_textSubsystem.right = new FormAttachment(100, -10);
        fd_textSubsystem.top = new FormAttachment(textStage, 0, SWT.TOP);
        fd_textSubsystem.left = new FormAttachment(textTypeDesc, 0, SWT.LEFT);
        textSubsystem.setLayoutData(fd_textSubsystem);
        textSubsystem.setEditable(false);

        btnAddToEndevor = new Button(container, SWT.CHECK);
        FormData fd_btnAddToEndevor = new FormData();

        fd_btnAddToEndevor.left = new FormAttachment(0, 10);
        fd_btnAddToEndevor.top = new FormAttachment(grpElement, 10);
        btnAddToEndevor.setLayoutData(fd_btnAddToEndevor);
        btnAddToEndevor.setText(Messages.AddElementInfoPage_AddToEndevor_check);
        // default option is selected
        btnAddToEndevor.setSelection(true);

        btnAddToEndevor.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAddToEndevor();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        Group grpOptions = new Group(container, SWT.NONE);
        grpOptions.setLayout(new FormLayout());

        FormData fd_grpOptions = new FormData();
        fd_grpOptions.top = new FormAttachment(btnAddToEndevor, 10);
        fd_grpOptions.left = new FormAttachment(grpElement, 0, SWT.LEFT);
        fd_grpOptions.right = new FormAttachment(100, -10);
        grpOptions.setLayoutData(fd_grpOptions);
        grpOptions.setText(Messages.AddElementInfoPage_GeneralOptions_grp);

        btnGenerateAfterAdd = new Button(grpOptions, SWT.CHECK);
        FormData fd_btnGenerateAfterAdd = new FormData();
        fd_btnGenerateAfterAdd.top = new FormAttachment(0, 10);
        fd_btnGenerateAfterAdd.left = new FormAttachment(0, 10);
        fd_btnGenerateAfterAdd.bottom = new FormAttachment(100, -10);
        btnGenerateAfterAdd.setLayoutData(fd_btnGenerateAfterAdd);
        // This default is replaced by the stored preference in initializeValues.
        btnGenerateAfterAdd.setSelection(true);
        btnGenerateAfterAdd.setText(Messages.AddElementInfoPage_GenerateAfterAdd_check);

        btnOverrideSignout = new Button(grpOptions, SWT.CHECK);
        FormData fd_btnOverrideSignout = new FormData();
        fd_btnOverrideSignout.top = new FormAttachment(0, 10);
        fd_btnOverrideSignout.left = new FormAttachment(btnGenerateAfterAdd, 50);
        fd_btnOverrideSignout.bottom = new FormAttachment(100, -10);
        btnOverrideSignout.setLayoutData(fd_btnOverrideSignout);
        btnOverrideSignout.setText(Messages.AddElementInfoPage_OverrideSignout_check);

        grpCcidcomment = new Group(container, SWT.NONE);
        grpCcidcomment.setLayout(new FormLayout());

        FormData fd_grpCcidcomment = new FormData();
        fd_grpCcidcomment.left = new FormAttachment(0, 10);
        fd_grpCcidcomment.right = new FormAttachment(100, -10);
        fd_grpCcidcomment.top = new FormAttachment(grpOptions, 10);
        grpCcidcomment.setLayoutData(fd_grpCcidcomment);
        grpCcidcomment.setText(Messages.AddElementInfoPage_CCIDComment_grp);

        btnOverrideCCIDComment = new Button(grpCcidcomment, SWT.CHECK);
        FormData fd_btnOverrideCCIDComment = new FormData();
        fd_btnOverrideCCIDComment.top = new FormAttachment(0, 10);
        fd_btnOverrideCCIDComment.left = new FormAttachment(0, 10);
        btnOverrideCCIDComment.setLayoutData(fd_btnOverrideCCIDComment);
        btnOverrideCCIDComment.setText(Messages.AddElementInfoPage_OverrideCCIDComm_check);

        btnOverrideCCIDComment.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doOverride();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        labelCCID = new Label(grpCcidcomment, SWT.NONE);
        FormData fd_labelCCID = new FormData();
        fd_labelCCID.left = new FormAttachment(0, 10);
        labelCCID.setLayoutData(fd_labelCCID);
        labelCCID.setText(Messages.AddElementInfoPage_CCID_text);

        textCCID = new Text(grpCcidcomment, SWT.BORDER);
        FormData fd_textCCID = new FormData();
        fd_labelCCID.top = new FormAttachment(textCCID, 3, SWT.TOP);
        fd_textCCID.top = new FormAttachment(btnOverrideCCIDComment, 10);
        fd_textCCID.right = new FormAttachment(100, -10);
        textCCID.setLayoutData(fd_textCCID);
        // Defaults to the project's CCID, limited to 12 characters. The field stays disabled until
        // the override box is ticked.
        textCCID.setText(project.getCCID());
        textCCID.setEnabled(false);
        textCCID.setTextLimit(12);
        // CCID edits revalidate the whole page, because validateFields checks the name, type, CCID
        // and comment together.
        textCCID.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateFields();
                updatePageComplete();
            }
        });

        labelComment = new Label(grpCcidcomment, SWT.NONE);
        FormData fd_labelComment = new FormData();
        fd_labelComment.top = new FormAttachment(labelCCID, 10);
        fd_labelComment.left = new FormAttachment(0, 10);
        labelComment.setLayoutData(fd_labelComment);
        labelComment.setText(Messages.AddElementInfoPage_Comment_text);

        textComment = new Text(grpCcidcomment, SWT.BORDER);
        FormData fd_textComment = new FormData();
        fd_textCCID.left = new FormAttachment(textComment, 0, SWT.LEFT);
        fd_textComment.top = new FormAttachment(textCCID, 10);
        fd_textComment.left = new FormAttachment(labelComment, 10);
        fd_textComment.right = new FormAttachment(100, -10);
        fd_textComment.bottom = new FormAttachment(100, -10);
        textComment.setLayoutData(fd_textComment);
        // Defaults to the project description, limited to 40 characters. Like the CCID, it is
        // editable only after doOverride enables it.
        textComment.setText(project.getDescription());
        textComment.setTextLimit(40);
        textComment.setEnabled(false);
        textComment.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateFields();
                updatePageComplete();
            }
        });

        grpTruncateLines = new Group(container, SWT.NONE);
        grpTruncateLines.setLayout(new FormLayout());

        FormData fd_grpTruncateLines = new FormData();
        fd_grpTruncateLines.top = new FormAttachment(grpCcidcomment, 10);
        fd_grpTruncateLines.left = new FormAttachment(0, 10);
        fd_grpTruncateLines.right = new FormAttachment(100, -10);
        grpTruncateLines.setLayoutData(fd_grpTruncateLines);
        grpTruncateLines.setText(Messages.AddElementInfoPage_TruncateLines_grp);

        btnTruncateAlways = new Button(grpTruncateLines, SWT.RADIO);
        FormData fd_btnTruncateAlways = new FormData();
        fd_btnTruncateAlways.top = new FormAttachment(0, 10);
        fd_btnTruncateAlways.left = new FormAttachment(0, 10);
        fd_btnTruncateAlways.bottom = new FormAttachment(100, -10);
        btnTruncateAlways.setLayoutData(fd_btnTruncateAlways);
        btnTruncateAlways.setText(Messages.AddElementInfoPage_Always_radio);

        // The radio defaults set from here through btnTruncateNever are overwritten when
        // initializeValues reads the stored truncate mode.
        btnTruncateAlways.setSelection(false);

        btnTruncateOnlySpaces = new Button(grpTruncateLines, SWT.RADIO);
        FormData fd_btnTruncateOnlySpaces = new FormData();
        fd_btnTruncateOnlySpaces.top = new FormAttachment(0, 10);
        fd_btnTruncateOnlySpaces.left = new FormAttachment(btnTruncateAlways, 60);
        fd_btnTruncateOnlySpaces.bottom = new FormAttachment(100, -10);
        btnTruncateOnlySpaces.setLayoutData(fd_btnTruncateOnlySpaces);
        btnTruncateOnlySpaces.setText(Messages.AddElementInfoPage_OnlySpaces_radio);

        btnTruncateOnlySpaces.setSelection(true);

        btnTruncateNever = new Button(grpTruncateLines, SWT.RADIO);
        FormData fd_btnTruncateNever = new FormData();
        fd_btnTruncateNever.top = new FormAttachment(0, 10);
        fd_btnTruncateNever.left = new FormAttachment(btnTruncateOnlySpaces, 60);
        fd_btnTruncateNever.bottom = new FormAttachment(100, -10);
        btnTruncateNever.setLayoutData(fd_btnTruncateNever);
        btnTruncateNever.setText(Messages.AddElementInfoPage_Never_radio);

        btnTruncateNever.setSelection(false);

        btnRememberOptions = new Button(container, SWT.CHECK);
        FormData fd_btnRememberOptions = new FormData();
        fd_btnRememberOptions.top = new FormAttachment(grpTruncateLines, 10);
        fd_btnRememberOptions.left = new FormAttachment(0, 10);
        btnRememberOptions.setLayoutData(fd_btnRememberOptions);
        btnRememberOptions.setText(Messages.AddElementInfoPage_RememberOptions_check);

        btnAlwaysOpenAODialog = new Button(container, SWT.CHECK);
        FormData fd_btnAlwaysOpenAODialog = new FormData();
        fd_btnAlwaysOpenAODialog.left = new FormAttachment(0, 10);
        fd_btnAlwaysOpenAODialog.top = new FormAttachment(btnRememberOptions, 10);
        btnAlwaysOpenAODialog.setLayoutData(fd_btnAlwaysOpenAODialog);
        btnAlwaysOpenAODialog.setText(Messages.AddElementInfoPage_AlwaysOpen_check);
        btnAlwaysOpenAODialog.setSelection(false);

        // Must run after every widget above exists, because it writes into the text fields,
        // checkboxes and radios.
        initializeValues();

        // add style 0: adding from an existing element
        if (addOptions.getAddStyle() == 0) {
            initUsingAddElementParameters();

            btnAddToEndevor.setSelection(true);
            btnAddToEndevor.setEnabled(false);
            textElementName.setEditable(false);
            btnUpperCaseElement.setEnabled(false);
            comboType.setEnabled(false);
            validElementName = true;
        }

        // For other styles the name starts empty, so validElementName is false and Next stays
        // disabled until the user enters a valid name and type.
        updatePageComplete();

        scrolledComposite.setContent(container);
        // The container is sized to its preferred size, and that same size becomes the scroll
        // minimum, so a smaller page shows a vertical scrollbar instead of squeezing the groups.
        container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrolledComposite.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        parent.setRedraw(true);
    }

    @Override
    public IWizardPage getPreviousPage() {

        // Runs whenever the wizard asks this page for its previous page. For a data set or USS
        // source, the add-to-repository box is forced on and locked and the truncate radios are
        // disabled. A later typeSelected on a non-binary type enables the truncate radios again.
        if (addOptions.isFromDSN() || addOptions.isFromUSS()) {
            btnAddToEndevor.setSelection(true);
            btnAddToEndevor.setEnabled(false);
            grpTruncateLines.setEnabled(false);
            btnTruncateAlways.setEnabled(false);
            btnTruncateNever.setEnabled(false);
            btnTruncateOnlySpaces.setEnabled(false);
        }

        return super.getPreviousPage();
    }

    /**
     * Updates various widgets based on what was passed in or on defaults on elements node
     */
    private void initializeValues() {
        // The location fields always show the project's values. They are later copied into the
        // options as they appear here.
        textEnvironment.setText(project.getEnvironmentName());
        textSystem.setText(project.getSystemName());
        textSubsystem.setText(project.getSubsystemName());
        textStage.setText(project.getEntryStage());

        // restore remembered options from the preference store
        boolean bFlag = store.getBoolean("pref_ao_add_generate_afterwards"); //$NON-NLS-1$
        btnGenerateAfterAdd.setSelection(bFlag);

        bFlag = store.getBoolean("pref_ao_add_override_signout"); //$NON-NLS-1$
        btnOverrideSignout.setSelection(bFlag);

        bFlag = store.getBoolean("pref_ao_add_always_open_ao_dialog"); //$NON-NLS-1$
        btnAlwaysOpenAODialog.setSelection(bFlag);

        // set truncate lines
        btnTruncateAlways.setSelection(false);
        btnTruncateOnlySpaces.setSelection(false);
        btnTruncateNever.setSelection(false);

        // All three radios are cleared first. An unset int reads as 0, meaning only spaces. 1
        // selects always and 2 selects never, the same mapping used when saving and when filling
        // the options. Any other stored value leaves no radio selected.
        int radioStatus = store.getInt("pref_ao_add_truncate_lines"); //$NON-NLS-1$
        switch (radioStatus) {
        case 0:
            btnTruncateOnlySpaces.setSelection(true);
            break;
        case 1:
            btnTruncateAlways.setSelection(true);
            break;
        case 2:
            btnTruncateNever.setSelection(true);
            break;
        }
    }

    /**
     * Rather than just update the addOptionParam class with newly typed in data, loads it
     * with element info from select element and default generate and force signout fields.
     */
    private void initUsingAddElementParameters() {

        // Setting the name fires the modify listener, which validates before the type is set.
        textElementName.setText(addOptions.getElementName());
        // Setting the combo text programmatically does not fire its selection listener, so
        // typeSelected is called directly to load processor groups and descriptions.
        comboType.setText(addOptions.getType());
        typeSelected();
        btnGenerateAfterAdd.setSelection(addOptions.isGenerateAfterAdd());
        btnOverrideSignout.setSelection(addOptions.isOverrideSignout());
    }

    /**
     * We now push all values up to the main wizard.
     * 
     * @return the result of the signout override check, 0 to continue
     */
    public final int updateAddElementParameters() {
        // get pointer to the wizard so we can set values as we go away
        AddElementWizard wizard = (AddElementWizard)getWizard();

        // Every widget value is written into the wizard's options object. These values overwrite
        // what the earlier wizard pages stored there.
        AddActionOptions tempElemParams = wizard.getAddOptions();
        BaseElement element = wizard.getElement();

        tempElemParams.setElementName(textElementName.getText());
        tempElemParams.setEnvironment(textEnvironment.getText());
        tempElemParams.setSystem(textSystem.getText());
        tempElemParams.setSubsystem(textSubsystem.getText());
        tempElemParams.setStage(textStage.getText());
        tempElemParams.setType(comboType.getText());

        String procGroupId = comboProcGroup.getText();
        // An empty combo, which includes the blank first entry that typeSelected selects, leaves
        // the options' processor group unchanged.
        if (procGroupId != null && procGroupId.isEmpty() == false) {
            // remove the default marker in case default is selected
            if (comboProcGroup.getText().endsWith(DEFAULT_PROCGRP_MARKER)) {
                // Removes the four-character marker. Example: "GRP1 (D)" has length 8, and
                // substring(0, 4) gives "GRP1".
                tempElemParams.setProcessGroupId(procGroupId.substring(0, procGroupId.length() - 4));
            } else {
                tempElemParams.setProcessGroupId(procGroupId);
            }
        }

        tempElemParams.setOverrideCCID(btnOverrideCCIDComment.getSelection());
        tempElemParams.setCcid(textCCID.getText());
        tempElemParams.setComment(textComment.getText());

        tempElemParams.setOverrideSignout(btnOverrideSignout.getSelection());
        tempElemParams.setGenerateAfterAdd(btnGenerateAfterAdd.getSelection());
        tempElemParams.setAddToEndevor(btnAddToEndevor.getSelection());

        // A binary type always gets mode 2, whatever radio is shown. If no radio is selected and
        // the type is not binary, the truncate value is not set on the options.
        if (btnTruncateNever.getSelection() || isBinary) {
            tempElemParams.setTruncateLines(2);
        } else if (btnTruncateOnlySpaces.getSelection()) {
            tempElemParams.setTruncateLines(0);
        } else if (btnTruncateAlways.getSelection()) {
            tempElemParams.setTruncateLines(1);
        }

        // get current connection to compare
        String connection = CurrentProject.getInstance().getCurrent().getConnection();
        String currentUser = RepositoryController.getInstance().getConnection(connection).getUserName();

        // check for required signout override
        if (element != null && !tempElemParams.isOverrideSignout() && !element.getSignout().equals(currentUser)) {
            if (wizard.isYestoAll() == false) {
                // determine override
                // A non-zero status is passed back to the wizard; the caller treats 0 as continue.
                return UIPlugin.getDefault().determineOverride(element, wizard.isMultipleElements(), tempElemParams,
                    false);
            }
        }

        // if reach here, nothing out of the ordinary, so return continue
        return 0;
    }

    /**
     * handle click the upper case cause convert all element name to be upper case.
     */
    protected final void doUpperCase() {
        // setText fires the text field's verify and modify listeners, so the new value is
        // revalidated as well as upper-cased.
        String elmname = textElementName.getText();
        textElementName.setText(elmname.toUpperCase());
    }

    /**
     * Handle use click the add element to endevor, enable / disable all related widgets
     */
    protected final void doAddToEndevor() {
        boolean addToEndevorEnabled = btnAddToEndevor.getSelection();

        // Only the CCID/comment and general options follow this box; the truncate options do not.
        // The CCID and comment texts stay locked unless the override box is ticked too.
        btnOverrideCCIDComment.setEnabled(addToEndevorEnabled);
        labelCCID.setEnabled(addToEndevorEnabled);
        textCCID.setEnabled(addToEndevorEnabled && btnOverrideCCIDComment.getSelection());
        labelComment.setEnabled(addToEndevorEnabled);
        textComment.setEnabled(addToEndevorEnabled && btnOverrideCCIDComment.getSelection());

        btnGenerateAfterAdd.setEnabled(addToEndevorEnabled);
        btnOverrideSignout.setEnabled(addToEndevorEnabled);
    }

    /**
     * Prefetch processor groups of current project and connection
     */
    private void prefetchProcGroups() {
        // Delegates to the project. This page keeps no processor group cache of its own.
        project.prefetchProcessorGroups();
    }

    /**
     * type selected after combo with list of types displayed. Use passed typeId name or search for it by fileExtension.
     * If successful then store off type and set processor group
     */
    private void typeSelected() {
        // clear any message
        setMessage(null);
        // Clears earlier messages so a stale type warning or validation error does not outlive a
        // new selection. validateType below may set the warning again.
        setErrorMessage(null);

        String typeName = comboType.getText();
        String desc = "";

        if (typeName != null && typeName.isEmpty() == false) {

            // The type list is fetched again from the connection with the same three keys used to
            // fill the combo.
            List<Type> types = conn.getTypes(project.getEnvironmentName(), project.getEntryStage(),
                project.getSystemName());

            for (Type type : types) {
                // A type matches on an exact, case-sensitive name or on a case-insensitive file
                // extension. Example: the text "CBL" matches a type whose extension is "cbl", and
                // the combo keeps showing "CBL" while the matched Type is stored as its data.
                if (type.getName().equals(typeName)
                    || ((type.getBean().getFileExt() != null) && type.getBean().getFileExt()
                        .equalsIgnoreCase(typeName))) {
                    // type found, store off and update other widgets
                    comboType.setData(type);
                    desc = type.getBean().getDescription();

                    List<ProcessorGroup> groups = type.getProcessorGroups();

                    // With no groups, the method returns here without updating the description
                    // fields, the processor group combo, the binary state or the type warning.
                    if (groups.size() == 0) {
                        // just return
                        return;
                    }

                    String defGroup = type.getBean().getDfltProcGrp();
                    String defGroupDesc = "";
                    List<String> itemList = new ArrayList<String>();

                    // The blank entry at index 0 is selected below, so no processor group is sent
                    // unless the user picks one.
                    itemList.add(""); // add blank 1st entry.

                    // Add each item
                    for (ProcessorGroup group : groups) {
                        itemList.add(group.getName());
                        if (group.getName().equals(defGroup)) {
                            defGroupDesc = group.getBean().getDescription();
                        }
                    }

                    // place default group on the top of the list
                    if (itemList.contains(defGroup)) {
                        itemList.remove(defGroup);
                        itemList.add(1, defGroup);
                    }

                    String[] items = itemList.toArray(new String[0]);

                    // Mark the default processor group

                    if (items.length > 0 && items[1].equals(defGroup)) {
                        items[1] = items[1] + DEFAULT_PROCGRP_MARKER;
                    }

                    comboProcGroup.setItems(items);
                    comboProcGroup.select(0);

                    textTypeDesc.setText(desc);
                    // Shows the default group's description even though the blank entry is
                    // selected. It stays empty when the default is not among the groups.
                    textProcGroupDesc.setText(defGroupDesc);

                    // check if it's a binary type if yes, disable truncate lines options
                    if (type.getBean().getDataFm() != null && type.getBean().getDataFm().equals("B")) {
                        grpTruncateLines.setEnabled(false);
                        btnTruncateAlways.setEnabled(false);
                        btnTruncateNever.setEnabled(false);
                        btnTruncateOnlySpaces.setEnabled(false);
                        isBinary = true;
                    } else {
                        grpTruncateLines.setEnabled(true);
                        btnTruncateAlways.setEnabled(true);
                        btnTruncateNever.setEnabled(true);
                        btnTruncateOnlySpaces.setEnabled(true);
                        isBinary = false;
                    }
                    validateType();

                    return;
                }
            }// next type

            // reset typeId and as not found
            comboType.setText("");
            validateType();
        }
    }

    /**
     * update the processor group description for what is currently selected
     */
    private void getProcDescription() {
        String desc = "";
        String typeName = comboType.getText();
        String procName = comboProcGroup.getText();

        if (procName.endsWith(DEFAULT_PROCGRP_MARKER)) {
            // Strips the default marker. Example: "DEF (D)" becomes "DEF", which can then match a
            // group name.
            procName = procName.replaceAll(" \\(D\\)", "");
        }
        // Groups are looked up using the combo's current type text. If several groups share a
        // name, the last match in the list sets the description, and the blank entry leaves it
        // empty.
        List<ProcessorGroup> groups = conn.getProcessorGroups(typeName, project.getEnvironmentName(),
            project.getEntryStage(), project.getSystemName());

        for (ProcessorGroup grp : groups) {
            if (grp.getName().equals(procName)) {
                desc = grp.getBean().getDescription();
            }
        }
        textProcGroupDesc.setText(desc);
    }

    /**
     * Handle user click the override button to allow modify the CCID and comment, enable / disable the ability for
     * modify the CCID and comment
     */
    protected final void doOverride() {
        boolean enabled = btnOverrideCCIDComment.getSelection();

        // The CCID and comment texts follow the override box. Their labels are handled only by
        // doAddToEndevor.
        textCCID.setEnabled(enabled);
        textComment.setEnabled(enabled);

        // restore the project values when override is turned off
        if (!enabled) {
            // Turning the override off restores the project values. The resulting modify events
            // revalidate the page, so errors caused by the discarded edits are cleared.
            textCCID.setText(project.getCCID());
            textComment.setText(project.getDescription());
        }
    }

    /**
     * just in case page validation on fields told us everything appears to be kosher, allow next.
     */

    private void updatePageComplete() {
        // disable next button as default then check for valid data to possibly enable
        setPageComplete(false);

        // if the valid flag is set on all fields, set completion
        if (validElementName && validCCID && validComment) {
            // The error message is cleared only when all three flags are true. Otherwise the error
            // set by validateFields stays visible.
            setErrorMessage(null);
            setPageComplete(true);
        }
    }

    /**
     * Validate if the file extension input matched to an exist type
     */
    private void validateType() {
        // Style 1 is skipped here. For that style, validateFields instead warns when the element
        // already exists.
        if (addOptions.getAddStyle() == 1) {
            return;
        }
        Type type = (Type)comboType.getData();
        // The && binds tighter than ||, so the warning shows when no type is stored, or when
        // neither the stored type's name nor its extension equals the requested type, ignoring
        // case. The StringUtils comparison is null-safe, so a type with no extension simply fails
        // that half.
        if (type == null || !type.getName().equalsIgnoreCase(addOptions.getType())
            && !StringUtils.equalsIgnoreCase(type.getBean().getFileExt(), addOptions.getType())) {
            // This is only a warning and does not affect the validity flags, so Next is not
            // blocked.
            setMessage(Messages.AddElementInfoPage_TypeExtNotMatch_error, IMessageProvider.WARNING);
        }
    }

    /**
     * Validate the input of add element form.
     */
    private void validateFields() {
        setErrorMessage(null);
        // Reset first, so any early return below leaves the name invalid and Next disabled.
        validElementName = false;

        // Returns early if the name field has not been created yet.
        if (textElementName == null) {
            return;
        }
        // Element name has to be between 1 and 256 characters long
        String elementName = textElementName.getText();
        // A name longer than 256 characters gets the same error message as an empty name.
        if (elementName.length() == 0 || elementName.length() > 256) {
            setMessage(null);
            setErrorMessage(Messages.AddElementInfoPage_ElementNameMissing_error);
            return;
        }

        // Match the element name with the allowable character
        Matcher m = ELEMENT_NAME_PATTERN.matcher(elementName);
        if (!m.matches()) {
            setMessage(null);
            setErrorMessage(Messages.AddElementInfoPage_ElementNameInvalid_error);
            return;
        }

        // we are good so far, let's check the typeId cause we have to have one
        if (comboType.getText() == null || comboType.getText().isEmpty()) {
            setMessage(null);
            setErrorMessage(Messages.AddElementInfoPage_TypeNotSelected_error);
            return;
        }
        // element name is valid
        validElementName = true;
        // Check CCID and description
        validCCID = false;
        validComment = false;
        // Retrieved preference for always show add/amp comment &
        // require ccid
        boolean isCommentRequired = store.getBoolean("pref_always_show_ci_desc_label"); //$NON-NLS-1$
        boolean isCCIDRequired = store.getBoolean("pref_require_ccid"); //$NON-NLS-1$
        // ccid check
        String ccidMessage = TextUtils.validateCCID(textCCID.getText(), isCCIDRequired, false);
        // The TextUtils validators return an empty string when the value is accepted and a message
        // to show otherwise. The first failure found is reported and the rest are not checked.
        if (!ccidMessage.isEmpty()) {
            setMessage(null);
            setErrorMessage(ccidMessage);
            return;
        }
        // comment check
        String commentMessage = TextUtils.validateComment(textComment.getText(), isCommentRequired, false);
        if (!commentMessage.isEmpty()) {
            setMessage(null);
            setErrorMessage(commentMessage);
            return;
        }

        validCCID = true;
        validComment = true;

        // For style 1, an existing element with the same name and type only raises a warning, so
        // Next remains enabled.
        if (!comboType.getText().isEmpty() && addOptions.getAddStyle() == 1) {
            // check if element exists so can possibly change to re-add
            if (project.findElementInProject(textElementName.getText(), comboType.getText()) != null) {
                setMessage(Messages.AddElementInfoPage_ElementExists_error, IMessageProvider.WARNING);
            }
        }

    }

    /**
     * Stores the selected options in the preference store.
     */
    public final void updatePreferenceStore() {
        // Generate, signout and truncate are saved only when remember options is ticked. The
        // always-open flag below is saved on every call.
        if (btnRememberOptions.getSelection()) {
            // generate after add flag.
            store.setValue("pref_ao_add_generate_afterwards", btnGenerateAfterAdd.getSelection()); //$NON-NLS-1$
            store.setValue("pref_ao_add_override_signout", btnOverrideSignout.getSelection()); //$NON-NLS-1$

            // truncate lines
            if (!isBinary) {
                // 0 (only spaces) is the fallback. Never is checked last, so it would win if both
                // other radios were selected. The mapping matches the one initializeValues reads.
                int radioStatus = 0;

                if (btnTruncateAlways.getSelection()) {
                    radioStatus = 1;
                }

                if (btnTruncateNever.getSelection()) {
                    radioStatus = 2;
                }

                store.setValue("pref_ao_add_truncate_lines", radioStatus); //$NON-NLS-1$
            }
        }
        // always open AO dialog
        store.setValue("pref_ao_add_always_open_ao_dialog", btnAlwaysOpenAODialog.getSelection()); //$NON-NLS-1$
    }
}
