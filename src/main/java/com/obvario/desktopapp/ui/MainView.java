/*
 * Builds the JavaFX desktop window and keeps it in step with the background services. A task bar
 * swaps one content area between four pages (activity, print log, settings, about), which are all
 * built once in createContent and then shown by showPage. Service change listeners are registered
 * in the constructor, and each one moves onto the FX thread with Platform.runLater before it
 * touches the shared lists or labels. Saved settings are loaded into shared control fields, and
 * saving builds a new settings object from those same controls. Whenever the printer changes, the
 * printer's capabilities refill the paper, tray, quality and pages-per-sheet choices.
 */
package com.obvario.desktopapp.ui;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.model.JobStatus;
import com.obvario.desktopapp.model.PrintLogEntry;
import com.obvario.desktopapp.model.PrinterCapabilities;
import com.obvario.desktopapp.service.AutoStartService;
import com.obvario.desktopapp.service.PdfWorkflowService;
import com.obvario.desktopapp.service.PrintLogService;
import com.obvario.desktopapp.service.PrinterService;
import com.obvario.desktopapp.service.ProcessingStatusService;
import com.obvario.desktopapp.service.RemoteDocumentService;
import com.obvario.desktopapp.service.SettingsService;
import com.obvario.desktopapp.service.UpdateService;

import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a bean, passing in the services and the app.version property. The JavaFX
 * side must call createContent before any page, button or dialog is used.
 */
@Component
public class MainView {

    public static final String APP_NAME = "Parcelo CourierPrint";
    /**
     * Font family placed into the inline CSS of both the task bar title and the about card title.
     */
    public static final String TITLE_FONT = "DejaVu Sans";

    private static final String WEBSITE = "https://www.parcelo.example";
    /**
     * Attaching the system zone lets instant-style timestamps be formatted as local wall-clock
     * time, for example 2024-03-05 14:07:09.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final SettingsService settingsService;
    private final AutoStartService autoStartService;
    private final PrinterService printerService;
    private final RemoteDocumentService remoteDocumentService;
    private final ProcessingStatusService processingStatusService;
    private final PrintLogService printLogService;
    private final PdfWorkflowService pdfWorkflowService;
    private final UpdateService updateService;
    private final String version;
    /**
     * Backing lists for the two tables. They are always replaced whole with setAll from a fresh
     * service snapshot, never edited row by row.
     */
    private final ObservableList<JobStatus> jobs = FXCollections.observableArrayList();
    private final ObservableList<PrintLogEntry> printLog = FXCollections.observableArrayList();

    /**
     * The controls are fields rather than locals because populateFields, saveSettings and
     * refreshPrinterCapabilities read and write them outside the builders that place them on
     * screen.
     */
    private final PasswordField tokenField = new PasswordField();
    private final CheckBox autoStartCheckBox = new CheckBox("Start Parcelo CourierPrint when I sign in to this computer");
    private final ComboBox<String> printerComboBox = new ComboBox<>();
    private final Spinner<Integer> copiesSpinner = new Spinner<>();
    private final TextField pageRangesField = new TextField();
    private final ComboBox<String> orientationComboBox = new ComboBox<>();
    private final ComboBox<String> colorModeComboBox = new ComboBox<>();
    private final ComboBox<String> duplexModeComboBox = new ComboBox<>();
    private final ComboBox<String> paperSizeComboBox = new ComboBox<>();
    private final ComboBox<String> trayComboBox = new ComboBox<>();
    private final ComboBox<String> qualityComboBox = new ComboBox<>();
    private final ComboBox<String> marginsComboBox = new ComboBox<>();
    private final Spinner<Integer> scaleSpinner = new Spinner<>();
    private final ComboBox<Integer> pagesPerSheetComboBox = new ComboBox<>();
    /**
     * Field initializers create these through marginSpinner, so the four margin spinners already
     * exist when the constructor body runs.
     */
    private final Spinner<Double> marginTopSpinner = marginSpinner();
    private final Spinner<Double> marginRightSpinner = marginSpinner();
    private final Spinner<Double> marginBottomSpinner = marginSpinner();
    private final Spinner<Double> marginLeftSpinner = marginSpinner();
    private final Label connectionLabel = new Label();
    private final Label feedbackLabel = new Label();

    /**
     * These buttons share no ToggleGroup, so showPage alone decides which one is selected.
     */
    private final ToggleButton homeButton = new ToggleButton("Home");
    private final ToggleButton printLogButton = new ToggleButton("Print Log");
    private final ToggleButton settingsButton = new ToggleButton("Settings");
    private final ToggleButton aboutButton = new ToggleButton("About");
    /**
     * Shared feedback line for both reprint and openPdf; the latest message overwrites the earlier
     * one.
     */
    private final Label printLogFeedbackLabel = new Label();
    /**
     * The update listener writes to this label even when the about page never adds it to the
     * scene.
     */
    private final Label updateLabel = new Label();
    /**
     * Stays true while a reprint batch runs, which keeps Print Again disabled so batches cannot
     * overlap.
     */
    private final BooleanProperty reprinting = new SimpleBooleanProperty();
    /**
     * Holds exactly one page at a time. It also supplies the owner window for the job details
     * dialog.
     */
    private final StackPane contentArea = new StackPane();

    /**
     * Remains null until createContent stores it; openPdf and the website link rely on it.
     */
    private HostServices hostServices;

    /**
     * Each page is built once and reused, so search text, table selection and scroll position
     * survive switching between pages.
     */
    private Parent homePage;
    private Parent printLogPage;
    private Parent settingsPage;
    private Parent aboutPage;

    public MainView(
            SettingsService settingsService,
            AutoStartService autoStartService,
            PrinterService printerService,
            RemoteDocumentService remoteDocumentService,
            ProcessingStatusService processingStatusService,
            PrintLogService printLogService,
            PdfWorkflowService pdfWorkflowService,
            UpdateService updateService,
            @Value("${app.version}") String version
    ) {
        this.settingsService = settingsService;
        this.autoStartService = autoStartService;
        this.printerService = printerService;
        this.remoteDocumentService = remoteDocumentService;
        this.processingStatusService = processingStatusService;
        this.printLogService = printLogService;
        this.pdfWorkflowService = pdfWorkflowService;
        this.updateService = updateService;
        this.version = version;

        // Registered here, before any content exists. Updates that arrive early still land in the
        // fields and lists that the pages display later.
        processingStatusService.addListener(onStatusChanged());
        // Service events may fire off the FX thread, so the list refresh is queued with
        // Platform.runLater.
        printLogService.addListener(event -> Platform.runLater(() -> printLog.setAll(printLogService.getEntries())));
        updateService.addListener(event -> Platform.runLater(() -> updateLabel.setText(updateService.getStatus())));
    }

    /**
     * Sets up the controls, loads the saved settings into them, builds all pages and returns the
     * root with the home page selected. Call it once, because every page reuses the same control
     * instances.
     */
    public Parent createContent(HostServices hostServices) {
        this.hostServices = hostServices;
        AppSettings settings = settingsService.load();
        // The value factories have to exist before populateFields, which calls
        // scaleSpinner.getValueFactory(). Copies takes its saved value only here, since
        // populateFields does not set it.
        copiesSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, settings.getCopies(), 1));
        scaleSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(10, 200, settings.getScalePercent(), 5));
        orientationComboBox.getItems().setAll("Portrait", "Landscape");
        colorModeComboBox.getItems().setAll("Color", "Monochrome");
        duplexModeComboBox.getItems().setAll("One-sided", "Two-sided (long edge)", "Two-sided (short edge)");
        marginsComboBox.getItems().setAll("Default", "None", "Minimum", "Custom");
        // The printer listener is added before populateFields. Setting the saved printer therefore
        // first refreshes the capabilities with null settings, and the explicit call below then
        // applies the saved choices.
        printerComboBox.getItems().setAll(printerService.listPrinters());
        printerComboBox.valueProperty().addListener((obs, oldValue, newValue) -> refreshPrinterCapabilities(newValue, null));
        // Changing the preset to or from Custom enables or disables the custom margin spinners.
        marginsComboBox.valueProperty().addListener((obs, oldValue, newValue) -> updateMarginFieldsState());
        populateFields(settings);
        // Passing the loaded settings restores the saved paper, tray, quality and pages per sheet.
        // This also covers a saved printer that left the combo value unchanged, in which case the
        // listener never fired.
        refreshPrinterCapabilities(settings.getPrinterName(), settings);
        jobs.setAll(processingStatusService.getRecentJobs());
        printLog.setAll(printLogService.getEntries());
        connectionLabel.setText(processingStatusService.getConnectionStatus());
        feedbackLabel.setWrapText(true);

        // The builders add the shared control fields into layouts. A JavaFX node can have only one
        // parent, so each builder is run just once.
        homePage = buildHomePage();
        printLogPage = buildPrintLogPage();
        settingsPage = buildSettingsPage();
        aboutPage = buildAboutPage();

        BorderPane root = new BorderPane();
        root.setTop(buildTaskBar());
        root.setCenter(contentArea);
        BorderPane.setMargin(contentArea, new Insets(24));
        root.setStyle("-fx-background-color: linear-gradient(to bottom right, #f4efe6, #dbe8e8);");
        // The home page is shown first, which also gives the task bar buttons their first styling.
        showPage(homePage, homeButton);
        return root;
    }

    private Parent buildTaskBar() {
        Label title = new Label(APP_NAME);
        title.setStyle("-fx-font-size: 18px; -fx-font-family: '" + TITLE_FONT + "'; -fx-font-weight: bold; -fx-text-fill: white;");

        homeButton.setOnAction(event -> showPage(homePage, homeButton));
        printLogButton.setOnAction(event -> showPage(printLogPage, printLogButton));
        settingsButton.setOnAction(event -> showPage(settingsPage, settingsButton));
        aboutButton.setOnAction(event -> showPage(aboutPage, aboutButton));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox taskBar = new HBox(8, title, spacer, homeButton, printLogButton, settingsButton, aboutButton);
        taskBar.setAlignment(Pos.CENTER_LEFT);
        taskBar.setPadding(new Insets(10, 24, 10, 24));
        taskBar.setStyle("-fx-background-color: #889690;");
        return taskBar;
    }

    /**
     * Replaces the displayed page and makes the given button the only selected one. Clicking an
     * already selected toggle would deselect it, but this resets it to selected.
     */
    private void showPage(Parent page, ToggleButton button) {
        contentArea.getChildren().setAll(page);
        // Every button is restyled because its background depends on its selection state.
        for (ToggleButton taskBarButton : List.of(homeButton, printLogButton, settingsButton, aboutButton)) {
            taskBarButton.setSelected(taskBarButton == button);
            styleTaskBarButton(taskBarButton);
        }
    }

    private void styleTaskBarButton(ToggleButton button) {
        // Only the selected button gets a translucent white background; the others stay
        // transparent against the bar.
        String background = button.isSelected() ? "rgba(255,255,255,0.25)" : "transparent";
        button.setStyle("-fx-background-color: " + background + "; -fx-text-fill: white; -fx-font-size: 13px; -fx-background-radius: 4; -fx-padding: 6 14 6 14; -fx-cursor: hand;");
    }

    private Parent buildHomePage() {
        Label statusTitle = new Label("Connection");
        statusTitle.setStyle("-fx-font-size: 11px; -fx-text-fill: #5d5d5d;");
        connectionLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        VBox statusBox = new VBox(4, statusTitle, connectionLabel);
        statusBox.setAlignment(Pos.CENTER_RIGHT);
        HBox statusRow = new HBox(statusBox);
        statusRow.setAlignment(Pos.CENTER_RIGHT);

        // The activity table sits in a pane allowed to grow vertically, so it takes all space
        // below the connection status.
        TableView<JobStatus> jobsTable = buildJobsTable();
        TitledPane historyPane = wrapPane("Recent Activity", jobsTable);
        historyPane.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(historyPane, Priority.ALWAYS);

        return new VBox(18, statusRow, historyPane);
    }

    private Parent buildPrintLogPage() {
        TextField searchField = new TextField();
        searchField.setPromptText("Search by order or voucher number");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // The search box filters this view of printLog. The backing list keeps every entry, and
        // the filtered view updates whenever the service replaces the entries.
        FilteredList<PrintLogEntry> filtered = new FilteredList<>(printLog);
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            // The query is trimmed and lowercased with Locale.ROOT so matching ignores case in any
            // locale. A blank query shows every entry.
            String query = newValue.trim().toLowerCase(Locale.ROOT);
            // Voucher, order and courier text are searched, including their display fallbacks. For
            // example, the query "bat" matches any entry whose voucher is null, because voucherOf
            // shows it as "Batch".
            filtered.setPredicate(entry -> query.isEmpty()
                    || voucherOf(entry).toLowerCase(Locale.ROOT).contains(query)
                    || orderOf(entry).toLowerCase(Locale.ROOT).contains(query)
                    || courierOf(entry).toLowerCase(Locale.ROOT).contains(query));
        });

        TableView<PrintLogEntry> table = buildPrintLogTable(filtered);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setPlaceholder(new Label("Nothing printed in the last 14 days"));

        Button reprintButton = new Button("Print Again");
        // Disabled when nothing is selected or while a reprint is already running.
        reprintButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull().or(reprinting));
        // The selected items are snapshotted into an immutable list, with any null entries
        // dropped, before the asynchronous work starts.
        reprintButton.setOnAction(event -> reprint(table.getSelectionModel().getSelectedItems().stream()
                .filter(Objects::nonNull).toList()));

        Button openButton = new Button("Open PDF");
        openButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        // Opens only the selection model's single selected item, even when several rows are
        // selected.
        openButton.setOnAction(event -> openPdf(table.getSelectionModel().getSelectedItem()));

        // A double click opens the row's PDF. The isEmpty check skips the filler rows below the
        // last entry, which have no item.
        table.setRowFactory(view -> {
            TableRow<PrintLogEntry> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    openPdf(row.getItem());
                }
            });
            return row;
        });

        printLogFeedbackLabel.setWrapText(true);

        HBox toolbar = new HBox(8, searchField, openButton, reprintButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(12, toolbar, table, printLogFeedbackLabel);
        content.setPadding(new Insets(12));
        VBox.setVgrow(table, Priority.ALWAYS);

        TitledPane pane = wrapPane("Print Log", content);
        pane.setMaxHeight(Double.MAX_VALUE);
        return pane;
    }

    /**
     * Builds the print log table over the filtered view. Each cell value is computed from the
     * entry on demand, using the same fallbacks as the search.
     */
    private TableView<PrintLogEntry> buildPrintLogTable(FilteredList<PrintLogEntry> entries) {
        TableView<PrintLogEntry> table = new TableView<>(entries);
        // Resizing spreads the available width across all columns, so no horizontal scroll bar
        // appears.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<PrintLogEntry, String> timeColumn = new TableColumn<>("Time");
        timeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(TIMESTAMP_FORMAT.format(cellData.getValue().printedAt())));
        TableColumn<PrintLogEntry, String> courierColumn = new TableColumn<>("Courier");
        courierColumn.setCellValueFactory(cellData -> new SimpleStringProperty(courierOf(cellData.getValue())));
        TableColumn<PrintLogEntry, String> orderColumn = new TableColumn<>("Order");
        orderColumn.setCellValueFactory(cellData -> new SimpleStringProperty(orderOf(cellData.getValue())));
        TableColumn<PrintLogEntry, String> voucherColumn = new TableColumn<>("Voucher");
        voucherColumn.setCellValueFactory(cellData -> new SimpleStringProperty(voucherOf(cellData.getValue())));
        TableColumn<PrintLogEntry, String> pagesColumn = new TableColumn<>("Pages");
        // Page counts are turned into strings so every column shares the String cell type.
        pagesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(String.valueOf(cellData.getValue().pages())));
        TableColumn<PrintLogEntry, String> stateColumn = new TableColumn<>("State");
        stateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().state()));
        TableColumn<PrintLogEntry, String> detailsColumn = new TableColumn<>("Details");
        detailsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().details()));
        table.getColumns().addAll(timeColumn, courierColumn, orderColumn, voucherColumn, pagesColumn, stateColumn, detailsColumn);
        return table;
    }

    /**
     * A missing voucher number is shown as "Batch" in both the table and the search.
     */
    private String voucherOf(PrintLogEntry entry) {
        return entry.voucherNos() != null ? entry.voucherNos() : "Batch";
    }

    private String courierOf(PrintLogEntry entry) {
        return courierName(entry.courierCompany());
    }

    // Names longer than three letters are shown in title case; shorter ones are kept as they are.
    private static String courierName(String courier) {
        // For example, "ABCDE" becomes "Abcde": the first character is kept and the rest are
        // lowercased. A three-letter "ABC" is returned unchanged.
        if (courier != null && courier.length() > 3) return courier.charAt(0) + courier.substring(1).toLowerCase(Locale.ROOT);
        // A null courier turns into an empty string, so table cells and searches never see null.
        return Objects.requireNonNullElse(courier, "");
    }

    private String orderOf(PrintLogEntry entry) {
        // A missing order name becomes an empty string, so it matches only a blank query.
        return entry.orderNames() != null ? entry.orderNames() : "";
    }

    /**
     * Sends the chosen entries back to the printer on a background thread and reports the outcome
     * on the print log page.
     */
    private void reprint(List<PrintLogEntry> entries) {
        // Set before the async work starts, so the button is disabled at once and a second click
        // cannot start another batch.
        reprinting.set(true);
        printLogFeedbackLabel.setText(entries.size() == 1 ? "Printing again..." : "Printing " + entries.size() + " documents again...");
        // Sent in the order they were originally printed.
        List<PrintLogEntry> oldestFirst = entries.stream().sorted(Comparator.comparing(PrintLogEntry::printedAt)).toList();
        // Runs on the common fork-join pool so printing does not block the UI. The first entry
        // that throws stops the loop, so later entries in the batch are not sent.
        CompletableFuture.runAsync(() -> oldestFirst.forEach(pdfWorkflowService::reprint))
                .whenComplete((result, error) -> Platform.runLater(() -> {
                    reprinting.set(false);
                    // The message comes from the innermost cause, not the CompletionException
                    // wrapper that runAsync adds.
                    printLogFeedbackLabel.setText(error == null ? "Sent to the printer." : "Printing failed: " + messageOf(error));
                }));
    }

    /**
     * Opens the stored PDF of a log entry with the system's default viewer, or explains on the
     * page that the file is gone.
     */
    private void openPdf(PrintLogEntry entry) {
        Path file = printLogService.fileOf(entry);
        // The existence check comes first, so a removed file shows a message instead of handing a
        // dead file URI to the viewer.
        if (!Files.exists(file)) {
            printLogFeedbackLabel.setText("The PDF of this print is no longer kept.");
            return;
        }
        // The path is turned into a file URI string, which is the form showDocument accepts.
        hostServices.showDocument(file.toUri().toString());
    }

    /**
     * Walks down to the deepest cause. For example, a CompletionException wrapping an IOException
     * with the message "Printer offline" yields "Printer offline". A cause with no message falls
     * back to toString, which gives its class name.
     */
    private static String messageOf(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private Parent buildAboutPage() {
        // The logo is read from the classpath resources of this class's loader.
        ImageView logo = new ImageView(new Image(getClass().getResourceAsStream("/images/qpc-logo.png")));
        logo.setFitHeight(150);
        logo.setPreserveRatio(true);
        logo.setSmooth(true);

        Label name = new Label(APP_NAME);
        name.setStyle("-fx-font-size: 24px; -fx-font-family: '" + TITLE_FONT + "'; -fx-font-weight: bold;");

        Label versionLabel = new Label("Version " + version);
        versionLabel.setStyle("-fx-text-fill: #5d5d5d;");

        Label description = new Label("Automatically prints the vouchers of your Parcelo Courier Voucher apps "
                + "as soon as they are created in your Shopify store.");
        description.setWrapText(true);
        description.setStyle("-fx-text-alignment: center;");

        // The link shows the address without its scheme but opens the full address.
        Hyperlink website = new Hyperlink(WEBSITE.replace("https://", ""));
        website.setStyle("-fx-font-size: 14px;");
        website.setOnAction(event -> hostServices.showDocument(WEBSITE));

        VBox card = new VBox(10, logo, name, versionLabel, description, website);

        // The update button and status line are added only when the update service reports that it
        // is available.
        if (updateService.isAvailable()) {
            Button checkButton = new Button("Check for Updates");
            checkButton.setOnAction(event -> {
                checkButton.setDisable(true);
                // The button is re-enabled however the check ends. The new status text reaches
                // updateLabel through the listener registered in the constructor.
                updateService.checkNow().whenComplete((result, error) -> Platform.runLater(() -> checkButton.setDisable(false)));
            });
            // Shows the current status at once, before the first listener event arrives.
            updateLabel.setText(updateService.getStatus());
            updateLabel.setWrapText(true);
            updateLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #5d5d5d; -fx-text-alignment: center;");
            card.getChildren().addAll(checkButton, updateLabel);
            VBox.setMargin(checkButton, new Insets(8, 0, 0, 0));
        }
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(32, 40, 32, 40));
        card.setMaxWidth(460);
        // The card keeps its preferred height instead of stretching.
        card.setMaxHeight(Region.USE_PREF_SIZE);
        card.setStyle("-fx-background-color: rgba(255,255,255,0.78); -fx-background-radius: 4; -fx-border-color: #c8c8c8; -fx-border-radius: 4;");
        VBox.setMargin(logo, new Insets(0, 0, 8, 0));

        StackPane page = new StackPane(card);
        StackPane.setAlignment(card, Pos.TOP_CENTER);
        return page;
    }

    /**
     * Lays out the action sidebar beside a vertically scrolling column of the three settings
     * sections.
     */
    private Parent buildSettingsPage() {
        VBox settingsPane = new VBox(18,
                wrapPane("Server Settings", buildSettingsForm()),
                wrapPane("Startup", buildStartupForm()),
                wrapPane("Printer Settings", buildPrinterForm()));
        settingsPane.setMaxWidth(640);
        settingsPane.setFillWidth(true);
        // Keeps the pane centered in the scroll viewport.
        StackPane centered = new StackPane(settingsPane);
        centered.setStyle("-fx-background-color: transparent;");
        // fitToWidth stretches the centering StackPane to the viewport, so the 640-pixel column
        // stays centered when the window widens.
        ScrollPane settingsScroll = new ScrollPane(centered);
        settingsScroll.setFitToWidth(true);
        settingsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settingsScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-text-background-color: -fx-dark-text-color;");
        // The sidebar stays fixed on the left while only the settings column scrolls.
        HBox page = new HBox(24, buildActions(), settingsScroll);
        HBox.setHgrow(settingsScroll, Priority.ALWAYS);
        return page;
    }

    /**
     * Every section is kept expanded and cannot be collapsed, so its content is always visible.
     */
    private TitledPane wrapPane(String title, Parent content) {
        TitledPane pane = new TitledPane(title, content);
        pane.setExpanded(true);
        pane.setCollapsible(false);
        pane.setStyle("-fx-background-color: rgba(255,255,255,0.78);");
        return pane;
    }

    private Parent buildSettingsForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(16));
        addRow(grid, 0, "Token", tokenField);
        return grid;
    }

    private Parent buildStartupForm() {
        // The note and the checkbox both depend on whether auto-start is supported where the app
        // is running.
        Label note = new Label(autoStartService.isAvailable()
                ? "Vouchers print only while Parcelo CourierPrint is running."
                : "Available in the installed app.");
        note.setStyle("-fx-font-size: 11px; -fx-text-fill: #5d5d5d;");
        autoStartCheckBox.setDisable(!autoStartService.isAvailable());
        VBox box = new VBox(6, autoStartCheckBox, note);
        box.setPadding(new Insets(16));
        return box;
    }

    /**
     * Places one printer option per grid row, in rows 0 to 11, with the custom margin spinners in
     * row 12 under a single label.
     */
    private Parent buildPrinterForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(16));

        printerComboBox.setMaxWidth(Double.MAX_VALUE);
        addRow(grid, 0, "Printer", printerComboBox);
        addRow(grid, 1, "Copies", copiesSpinner);
        addRow(grid, 2, "Pages", pageRangesField);
        addRow(grid, 3, "Layout", orientationComboBox);
        addRow(grid, 4, "Color", colorModeComboBox);
        addRow(grid, 5, "Paper Size", paperSizeComboBox);
        addRow(grid, 6, "Margins", marginsComboBox);
        addRow(grid, 7, "Scale %", scaleSpinner);
        addRow(grid, 8, "Two-sided", duplexModeComboBox);
        addRow(grid, 9, "Pages / Sheet", pagesPerSheetComboBox);
        addRow(grid, 10, "Quality", qualityComboBox);
        addRow(grid, 11, "Tray", trayComboBox);

        // The four spinners form a 2x2 grid inside the main grid's second column.
        GridPane customMargins = new GridPane();
        customMargins.setHgap(8);
        customMargins.setVgap(8);
        customMargins.add(new Label("Top"), 0, 0);
        customMargins.add(marginTopSpinner, 1, 0);
        customMargins.add(new Label("Right"), 2, 0);
        customMargins.add(marginRightSpinner, 3, 0);
        customMargins.add(new Label("Bottom"), 0, 1);
        customMargins.add(marginBottomSpinner, 1, 1);
        customMargins.add(new Label("Left"), 2, 1);
        customMargins.add(marginLeftSpinner, 3, 1);
        grid.add(new Label("Custom mm"), 0, 12);
        grid.add(customMargins, 1, 12);
        return grid;
    }

    private Parent buildActions() {
        Button refreshPrintersButton = new Button("Refresh Printers");
        // Lists the printers again, then reapplies capabilities with null settings so the current
        // paper, tray and quality stay selected when the printer still offers them.
        refreshPrintersButton.setOnAction(event -> {
            printerComboBox.getItems().setAll(printerService.listPrinters());
            refreshPrinterCapabilities(printerComboBox.getValue(), null);
        });
        Button saveButton = new Button("Save Settings");
        // As the default button, it is triggered by pressing Enter in the scene.
        saveButton.setDefaultButton(true);
        saveButton.setOnAction(event -> saveSettings());
        Button reconnectButton = new Button("Reconnect");
        reconnectButton.setOnAction(event -> remoteDocumentService.reconnect());
        Button testConnectionButton = new Button("Test Connection");
        testConnectionButton.setOnAction(event -> {
            testConnectionButton.setDisable(true);
            feedbackLabel.setText("Testing the connection...");
            // The base URL comes from the saved settings, while the token is taken from the field
            // as typed, even if it has not been saved yet.
            remoteDocumentService.testConnection(settingsService.load().getApiBaseUrl(), tokenField.getText())
                    .thenAccept(result -> Platform.runLater(() -> {
                        feedbackLabel.setText(result);
                        testConnectionButton.setDisable(false);
                    }));
        });
        VBox sidebar = new VBox(10, saveButton, testConnectionButton, reconnectButton, refreshPrintersButton, feedbackLabel);
        for (Button button : List.of(saveButton, testConnectionButton, reconnectButton, refreshPrintersButton)) {
            button.setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setMargin(feedbackLabel, new Insets(8, 0, 0, 0));
        sidebar.setPadding(new Insets(16));
        sidebar.setPrefWidth(190);
        sidebar.setMinWidth(190);
        // The sidebar keeps its preferred height instead of stretching to match the scroll pane.
        sidebar.setMaxHeight(Region.USE_PREF_SIZE);
        sidebar.setStyle("-fx-background-color: rgba(255,255,255,0.78); -fx-background-radius: 4; -fx-border-color: #c8c8c8; -fx-border-radius: 4;");
        return sidebar;
    }

    /**
     * Builds the activity table over jobs. Double-clicking a filled row opens a read-only details
     * dialog for that job.
     */
    private TableView<JobStatus> buildJobsTable() {
        TableView<JobStatus> table = new TableView<>(jobs);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<JobStatus, String> timeColumn = new TableColumn<>("Time");
        timeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(TIMESTAMP_FORMAT.format(cellData.getValue().timestamp())));
        TableColumn<JobStatus, String> courierColumn = new TableColumn<>("Courier");
        // Courier names use the same formatting as the print log.
        courierColumn.setCellValueFactory(cellData -> new SimpleStringProperty(courierName(cellData.getValue().courierCompany())));
        TableColumn<JobStatus, String> referenceColumn = new TableColumn<>("Reference");
        referenceColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().reference()));
        TableColumn<JobStatus, String> stateColumn = new TableColumn<>("State");
        stateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().state()));
        TableColumn<JobStatus, String> detailsColumn = new TableColumn<>("Details");
        detailsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().details()));
        table.getColumns().addAll(timeColumn, courierColumn, referenceColumn, stateColumn, detailsColumn);
        table.setRowFactory(view -> {
            TableRow<JobStatus> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    showJobDetails(row.getItem());
                }
            });
            return row;
        });
        return table;
    }

    /**
     * Shows one job's fields in a dialog of read-only fields. Null values are shown as empty text.
     */
    private void showJobDetails(JobStatus job) {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));
        addRow(grid, 0, "Time", readOnlyField(TIMESTAMP_FORMAT.format(job.timestamp())));
        addRow(grid, 1, "Courier", readOnlyField(courierName(job.courierCompany())));
        addRow(grid, 2, "Reference", readOnlyField(job.reference()));
        addRow(grid, 3, "State", readOnlyField(job.state()));
        // A TextArea is used for details so long text wraps and scrolls, unlike the single-line
        // fields above.
        TextArea details = new TextArea(job.details() == null ? "" : job.details());
        details.setEditable(false);
        details.setWrapText(true);
        details.setPrefRowCount(4);
        addRow(grid, 4, "Details", details);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Activity Details");
        // Anchored to the main window.
        dialog.initOwner(contentArea.getScene().getWindow());
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(560);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // showAndWait blocks the calling handler until the dialog is closed.
        dialog.showAndWait();
    }

    /**
     * Builds a non-editable text field; a null value becomes an empty string.
     */
    private TextField readOnlyField(String value) {
        TextField field = new TextField(value == null ? "" : value);
        field.setEditable(false);
        return field;
    }

    /**
     * Builds a new settings object from the current control values, saves it, applies the
     * auto-start choice and reconnects. Any exception stops the remaining steps and is reported in
     * the sidebar.
     */
    private void saveSettings() {
        try {
            AppSettings settings = new AppSettings();
            // Token and page ranges are trimmed, so surrounding spaces are never stored.
            settings.setToken(tokenField.getText().trim());
            settings.setPrinterName(printerComboBox.getValue());
            settings.setCopies(copiesSpinner.getValue());
            settings.setPageRanges(pageRangesField.getText().trim());
            settings.setOrientation(orientationComboBox.getValue());
            settings.setColorMode(colorModeComboBox.getValue());
            settings.setDuplexMode(duplexModeComboBox.getValue());
            settings.setPaperSizeName(paperSizeComboBox.getValue());
            settings.setTrayName(trayComboBox.getValue());
            settings.setQuality(qualityComboBox.getValue());
            settings.setMarginsPreset(marginsComboBox.getValue());
            settings.setMarginTopMm(marginTopSpinner.getValue());
            settings.setMarginRightMm(marginRightSpinner.getValue());
            settings.setMarginBottomMm(marginBottomSpinner.getValue());
            settings.setMarginLeftMm(marginLeftSpinner.getValue());
            settings.setScalePercent(scaleSpinner.getValue());
            // Falls back to one page per sheet when nothing is selected.
            settings.setPagesPerSheet(pagesPerSheetComboBox.getValue() == null ? 1 : pagesPerSheetComboBox.getValue());
            // Saving comes first. If it throws, auto-start is left unchanged and no reconnect
            // happens.
            settingsService.save(settings);
            autoStartService.setEnabled(autoStartCheckBox.isSelected());
            feedbackLabel.setText("Settings saved.");
            // Reconnects only after the new settings have been saved.
            remoteDocumentService.reconnect();
        } catch (Exception exception) {
            feedbackLabel.setText("Unable to save settings: " + exception.getMessage());
        }
    }

    /**
     * Copies saved values into the controls. Paper, tray, quality and pages per sheet are left to
     * refreshPrinterCapabilities, because their options depend on the printer.
     */
    private void populateFields(AppSettings settings) {
        // A null token or page range becomes an empty string, so the fields never hold null.
        tokenField.setText(settings.getToken() == null ? "" : settings.getToken());
        autoStartCheckBox.setSelected(autoStartService.isEnabled());
        // If this changes the printer value, the listener refreshes the capabilities with null
        // settings before createContent's explicit refresh.
        printerComboBox.setValue(settings.getPrinterName());
        pageRangesField.setText(settings.getPageRanges() == null ? "" : settings.getPageRanges());
        orientationComboBox.setValue(settings.getOrientation());
        colorModeComboBox.setValue(settings.getColorMode());
        duplexModeComboBox.setValue(settings.getDuplexMode());
        marginsComboBox.setValue(settings.getMarginsPreset());
        // Writes go through the value factory because the Spinner itself has no value setter.
        scaleSpinner.getValueFactory().setValue(settings.getScalePercent());
        marginTopSpinner.getValueFactory().setValue(settings.getMarginTopMm());
        marginRightSpinner.getValueFactory().setValue(settings.getMarginRightMm());
        marginBottomSpinner.getValueFactory().setValue(settings.getMarginBottomMm());
        marginLeftSpinner.getValueFactory().setValue(settings.getMarginLeftMm());
        // Called directly because the margin listener fires only on a change. A preset equal to
        // the current value would otherwise leave the spinners in the wrong enabled state.
        updateMarginFieldsState();
    }

    /**
     * Refills the capability-based choices for a printer. With null settings it keeps the current
     * selections; otherwise it applies the saved ones. Anything still unset falls back to the
     * first offered option.
     */
    private void refreshPrinterCapabilities(String printerName, AppSettings settings) {
        PrinterCapabilities capabilities = printerService.getCapabilities(printerName);
        // A preferred value is applied only when this printer offers it; otherwise the combo keeps
        // whatever value it already held.
        applyItems(paperSizeComboBox, capabilities.paperSizes(), settings == null ? paperSizeComboBox.getValue() : settings.getPaperSizeName());
        applyItems(trayComboBox, capabilities.trays(), settings == null ? trayComboBox.getValue() : settings.getTrayName());
        applyItems(qualityComboBox, capabilities.qualities(), settings == null ? qualityComboBox.getValue() : settings.getQuality());
        pagesPerSheetComboBox.getItems().setAll(capabilities.pagesPerSheetOptions());
        // The saved value is a primitive int, boxed here so it can share the null check below with
        // the combo value.
        Integer desiredPagesPerSheet = settings == null ? pagesPerSheetComboBox.getValue() : Integer.valueOf(settings.getPagesPerSheet());
        // Null becomes 1 page per sheet. The value is set even if the options list does not
        // contain it.
        pagesPerSheetComboBox.setValue(desiredPagesPerSheet == null ? 1 : desiredPagesPerSheet);
        // A printer that offers no paper sizes or trays leaves these combos empty instead of
        // failing on get(0).
        if (paperSizeComboBox.getValue() == null && !capabilities.paperSizes().isEmpty()) paperSizeComboBox.setValue(capabilities.paperSizes().get(0));
        if (trayComboBox.getValue() == null && !capabilities.trays().isEmpty()) trayComboBox.setValue(capabilities.trays().get(0));
        // Quality prefers "Normal", in whatever case the printer lists it, and otherwise takes the
        // first offered quality.
        if (qualityComboBox.getValue() == null && !capabilities.qualities().isEmpty()) qualityComboBox.setValue(capabilities.qualities().stream().filter("Normal"::equalsIgnoreCase).findFirst().orElse(capabilities.qualities().get(0)));
    }

    /**
     * Replaces a combo's options and selects the preferred value only when it is non-null and
     * present. For example, with options [A4, Letter], a preferred "A3" leaves the value
     * untouched.
     */
    private <T> void applyItems(ComboBox<T> comboBox, List<T> values, T preferredValue) {
        comboBox.getItems().setAll(values);
        if (preferredValue != null && values.contains(preferredValue)) {
            comboBox.setValue(preferredValue);
        }
    }

    /**
     * Custom margins are editable only when the preset is "Custom", compared without regard to
     * case. Any other preset, or none, disables all four spinners.
     */
    private void updateMarginFieldsState() {
        boolean enabled = "Custom".equalsIgnoreCase(marginsComboBox.getValue());
        marginTopSpinner.setDisable(!enabled);
        marginRightSpinner.setDisable(!enabled);
        marginBottomSpinner.setDisable(!enabled);
        marginLeftSpinner.setDisable(!enabled);
    }

    /**
     * Margin spinner from 0 to 50 mm, starting at 12.7 and stepping by 1. It uses no instance
     * fields, which is why field initializers can call it.
     */
    private Spinner<Double> marginSpinner() {
        Spinner<Double> spinner = new Spinner<>();
        spinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 50, 12.7, 1));
        // Editable, so users can type values; the value factory's converter parses the typed text.
        spinner.setEditable(true);
        return spinner;
    }

    /**
     * Puts the label in column 0 with a 100-pixel minimum width and the control in column 1, which
     * takes any extra width.
     */
    private void addRow(GridPane grid, int rowIndex, String labelText, Node control) {
        Label label = new Label(labelText);
        label.setMinWidth(100);
        grid.add(label, 0, rowIndex);
        grid.add(control, 1, rowIndex);
        GridPane.setHgrow(control, Priority.ALWAYS);
    }

    /**
     * One listener refreshes both the connection label and the activity list from the service, so
     * the two always reflect the same event.
     */
    private PropertyChangeListener onStatusChanged() {
        return event -> Platform.runLater(() -> {
            connectionLabel.setText(processingStatusService.getConnectionStatus());
            jobs.setAll(processingStatusService.getRecentJobs());
        });
    }
}
