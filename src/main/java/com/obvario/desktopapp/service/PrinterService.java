/*
 * Prints PDF files through the Java print API and reports what a printer supports. Both public
 * paths begin with resolvePrintService, which falls back to the system default printer.
 * getCapabilities turns the printer's supported media, trays and qualities into sorted string
 * lists, with fixed fallbacks. print loads the PDF, picks pages and a sheet layout, and builds a
 * PageFormat and a request attribute set from the same settings and layout orientation. It then
 * hands a PdfPrintable, which draws several PDF pages per sheet as scaled raster images, to a
 * PrinterJob. The PDDocument is closed when the try block ends, right after printerJob.print
 * returns, so all rendering must happen within that call.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.model.PrinterCapabilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.stereotype.Service;

@Service
public class PrinterService {

    /**
     * Prefix of every job name; a label is appended as " - label" and the result is capped at
     * MAX_JOB_NAME_LENGTH.
     */
    private static final String JOB_NAME = "QPC CourierPrint";
    /**
     * A 120-character name is cut to its first 97 characters plus "...", giving exactly 100.
     */
    private static final int MAX_JOB_NAME_LENGTH = 100;
    /**
     * Pages-per-sheet choices offered for every printer; each one except 1 has its own case in
     * SheetLayout.of, and 1 takes the default single cell.
     */
    private static final List<Integer> COMMON_PAGES_PER_SHEET = List.of(1, 2, 4, 6, 9, 16);
    /**
     * Base raster resolution before the fit scale: the image gets RENDER_DPI / 72 = 2 pixels per
     * printed point, so a page drawn at half size renders at 72 dpi.
     */
    private static final double RENDER_DPI = 144.0d;

    /**
     * Lists every print service with no flavor or attribute filter, sorted by name.
     */
    public List<String> listPrinters() {
        return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
            .map(PrintService::getName)
            .sorted()
            .toList();
    }

    /**
     * Returns fixed defaults when neither the named printer nor a default printer exists; these
     * defaults use field-name forms such as ISO_A4, which attributeByName accepts as well as the
     * printer's own toString forms.
     */
    public PrinterCapabilities getCapabilities(String printerName) {
        PrintService printService = resolvePrintService(printerName);
        if (printService == null) {
            return new PrinterCapabilities(
                List.of("ISO_A4", "NA_LETTER"),
                List.of("Auto"),
                List.of("Draft", "Normal", "High"),
                COMMON_PAGES_PER_SHEET);
        }

        Media[] supportedMedia = supportedValues(printService, Media.class);
        // Supported Media values mix paper sizes and trays, so the same array is split by subclass
        // into the two lists.
        List<String> paperSizes = Stream.of(supportedMedia)
            .filter(MediaSizeName.class::isInstance)
            .map(EnumSyntax::toString)
            .distinct()
            .sorted()
            .toList();
        List<String> trays = Stream.of(supportedMedia)
            .filter(MediaTray.class::isInstance)
            .map(EnumSyntax::toString)
            .distinct()
            .sorted()
            .toList();
        // Qualities are ordered draft, normal, high, with any other names last.
        List<String> qualities = Stream.of(supportedValues(printService, PrintQuality.class))
            .map(EnumSyntax::toString)
            .sorted(Comparator.comparingInt(this::qualityWeight))
            .toList();

        // Each empty list is replaced by the same default used when no printer is found, so the
        // caller never gets an empty choice.
        return new PrinterCapabilities(
            paperSizes.isEmpty() ? List.of("ISO_A4", "NA_LETTER") : paperSizes,
            trays.isEmpty() ? List.of("Auto") : trays,
            qualities.isEmpty() ? List.of("Draft", "Normal", "High") : qualities,
            COMMON_PAGES_PER_SHEET);
    }

    /**
     * Throws IllegalStateException when no printer resolves; any failure while loading, laying out
     * or printing is wrapped as "Printing failed".
     */
    public void print(Path pdfPath, AppSettings settings, String jobLabel) {
        PrintService printService = resolvePrintService(settings.getPrinterName());
        if (printService == null) {
            throw new IllegalStateException("No printer available");
        }

        try (PDDocument document = Loader.loadPDF(pdfPath.toFile())) {
            // Only "Landscape" counts as a landscape request; SheetLayout may flip it for 2-up and
            // 6-up, and layout.landscape() is what reaches the printer.
            SheetLayout layout = SheetLayout.of(settings.getPagesPerSheet(),
                "Landscape".equalsIgnoreCase(settings.getOrientation()));
            // Zero-based PDF page indexes in print order.
            List<Integer> pageIndexes = selectedPages(settings.getPageRanges(), document.getNumberOfPages());

            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintService(printService);
            // A null label keeps the bare job name; an empty label still appends " - ".
            String jobName = jobLabel == null ? JOB_NAME : JOB_NAME + " - " + jobLabel;
            if (jobName.length() > MAX_JOB_NAME_LENGTH) {
                jobName = jobName.substring(0, MAX_JOB_NAME_LENGTH - 3) + "...";
            }
            printerJob.setJobName(jobName);

            // The PageFormat and the attribute set both take layout.landscape(), not the raw
            // setting, so the drawing geometry and the printer request agree.
            PageFormat pageFormat = createPageFormat(printerJob, settings, layout.landscape());
            PdfPrintable printable = new PdfPrintable(document, pageIndexes, layout, settings.getScalePercent());
            printerJob.setPrintable(printable, pageFormat);

            PrintRequestAttributeSet attributes = attributesFrom(settings, printService, layout.landscape());
            // Uses the same truncated name as setJobName, with no locale.
            attributes.add(new JobName(jobName, null));
            printerJob.print(attributes);
        }
        catch (Exception exception) {
            throw new IllegalStateException("Printing failed", exception);
        }
    }

    /**
     * Matches names exactly and case-sensitively; a null, blank or unmatched name falls back to
     * the default printer, which may itself be null.
     */
    private PrintService resolvePrintService(String printerName) {
        if (printerName != null && !printerName.isBlank()) {
            for (PrintService candidate : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (candidate.getName().equals(printerName)) {
                    return candidate;
                }
            }
        }
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Parses ranges with PageRanges syntax, one-based, e.g. "2-4,9" on a 5-page file gives 2..4 as
     * indexes 1,2,3, while 9..min(9,5) is an empty range, so the result is [1,2,3]. Bad syntax
     * throws IllegalArgumentException and, like a selection with no pages, yields every page.
     */
    private List<Integer> selectedPages(String pageRanges, int pageCount) {
        List<Integer> allPages = IntStream.range(0, pageCount).boxed().toList();
        if (pageRanges == null || pageRanges.isBlank()) {
            return allPages;
        }

        try {
            List<Integer> selected = Arrays.stream(new PageRanges(pageRanges.trim()).getMembers())
                .flatMapToInt(range -> IntStream.rangeClosed(range[0], Math.min(range[1], pageCount)))
                .map(index -> index - 1)
                .boxed()
                .toList();
            return selected.isEmpty() ? allPages : selected;
        }
        catch (IllegalArgumentException ignored) {
            return allPages;
        }
    }

    /**
     * Copies, orientation, sides and color are always sent; media, tray, quality and printable
     * area are added only when the printer reports them as supported, otherwise they are silently
     * left out.
     */
    private PrintRequestAttributeSet attributesFrom(AppSettings settings, PrintService printService,
                                                    boolean landscapeSheet) {
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        // Copies rejects values below 1, so zero or negative settings become one copy.
        attributes.add(new Copies(Math.max(settings.getCopies(), 1)));
        attributes.add(landscapeSheet ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        attributes.add(sidesFrom(settings.getDuplexMode()));
        attributes.add("Monochrome".equalsIgnoreCase(settings.getColorMode())
            ? Chromaticity.MONOCHROME
            : Chromaticity.COLOR);

        // Accepts either the toString or the field-name form, as produced by getCapabilities or
        // its fallbacks.
        MediaSizeName rawMedia = attributeByName(settings.getPaperSizeName(), MediaSizeName.class);
        if (rawMedia != null && isSupported(printService, rawMedia)) {
            attributes.add(rawMedia);
        }

        MediaTray rawTray = attributeByName(settings.getTrayName(), MediaTray.class);
        if (rawTray != null && isSupported(printService, rawTray)) {
            attributes.add(rawTray);
        }

        // Unknown or null quality text maps to NORMAL.
        PrintQuality rawQuality = qualityFrom(settings.getQuality());
        if (rawQuality != null && isSupported(printService, rawQuality)) {
            attributes.add(rawQuality);
        }

        // Null for the Default preset or a paper name with no known MediaSize.
        MediaPrintableArea printableArea = printableAreaFrom(settings);
        if (printableArea != null && isSupported(printService, printableArea)) {
            attributes.add(printableArea);
        }

        return attributes;
    }

    /**
     * getSupportedAttributeValues may return null, an array or a single value; each is normalized
     * to a typed array of length 0, n or 1.
     */
    @SuppressWarnings("unchecked")
    private <T extends Attribute> T[] supportedValues(PrintService printService, Class<T> category) {
        Object supported = printService.getSupportedAttributeValues(category, null, null);
        if (supported == null) {
            return (T[]) Array.newInstance(category, 0);
        }
        if (supported.getClass().isArray()) {
            return (T[]) supported;
        }
        T[] array = (T[]) Array.newInstance(category, 1);
        array[0] = category.cast(supported);
        return array;
    }

    /**
     * Short-edge binding is TUMBLE and long-edge is DUPLEX; any other text, including null, prints
     * one-sided.
     */
    private Sides sidesFrom(String duplexMode) {
        if ("Two-sided (short edge)".equalsIgnoreCase(duplexMode)) {
            return Sides.TUMBLE;
        }
        if ("Two-sided (long edge)".equalsIgnoreCase(duplexMode)) {
            return Sides.DUPLEX;
        }
        return Sides.ONE_SIDED;
    }

    /**
     * Builds the printable area in millimetres, e.g. A4 (210 x 297) with "Minimum" margins of 5
     * gives origin (5,5) and size 200 x 287. The 5 mm floor keeps width and height positive when
     * the margins exceed the page.
     */
    private MediaPrintableArea printableAreaFrom(AppSettings settings) {
        // A null preset is treated as Default, which sends no printable area.
        String margins = Objects.requireNonNullElse(settings.getMarginsPreset(), "Default");
        if ("Default".equalsIgnoreCase(margins)) {
            return null;
        }

        MediaSize mediaSize = mediaSizeFor(settings.getPaperSizeName());
        if (mediaSize == null) {
            return null;
        }

        float pageWidthMm = mediaSize.getX(MediaSize.MM);
        float pageHeightMm = mediaSize.getY(MediaSize.MM);
        double top = marginForPreset(margins, settings.getMarginTopMm());
        double right = marginForPreset(margins, settings.getMarginRightMm());
        double bottom = marginForPreset(margins, settings.getMarginBottomMm());
        double left = marginForPreset(margins, settings.getMarginLeftMm());

        float printableWidthMm = (float) Math.max(5.0, pageWidthMm - left - right);
        float printableHeightMm = (float) Math.max(5.0, pageHeightMm - top - bottom);
        return new MediaPrintableArea((float) left, (float) top, printableWidthMm, printableHeightMm,
            MediaPrintableArea.MM);
    }

    /**
     * Returns one margin in millimetres; Custom clamps negatives to 0, and any other preset,
     * including Default or null, gives 12.7 mm (36 points). createPageFormat passes the raw
     * preset, so Default still yields 12.7 mm there.
     */
    private double marginForPreset(String preset, double customValue) {
        if ("None".equalsIgnoreCase(preset)) {
            return 0.0;
        }
        if ("Minimum".equalsIgnoreCase(preset)) {
            return 5.0;
        }
        if ("Custom".equalsIgnoreCase(preset)) {
            return Math.max(customValue, 0.0);
        }
        return 12.7;
    }

    /**
     * Null when the name matches no MediaSizeName or MediaSize has no size for it.
     */
    private MediaSize mediaSizeFor(String paperSizeName) {
        MediaSizeName mediaName = attributeByName(paperSizeName, MediaSizeName.class);
        return mediaName == null ? null : MediaSize.getMediaSizeForName(mediaName);
    }

    /**
     * Sets the paper size from the named media, or from the printer's default page when it is
     * unknown, then insets the margins in points. For example, A4 width 210 mm is 595.3 pt;
     * Minimum margins of 14.2 pt each side leave 566.9 pt. Width and height are floored at 10 pt,
     * and orientation is applied after setPaper so the paper stays portrait-sized while the
     * PageFormat rotates it.
     */
    private PageFormat createPageFormat(PrinterJob printerJob, AppSettings settings, boolean landscapeSheet) {
        PageFormat pageFormat = printerJob.defaultPage();
        Paper paper = new Paper();
        MediaSize mediaSize = mediaSizeFor(settings.getPaperSizeName());

        double widthPts = mediaSize == null ? pageFormat.getWidth() : mmToPoints(mediaSize.getX(MediaSize.MM));
        double heightPts = mediaSize == null ? pageFormat.getHeight() : mmToPoints(mediaSize.getY(MediaSize.MM));
        paper.setSize(widthPts, heightPts);

        double top = mmToPoints(marginForPreset(settings.getMarginsPreset(), settings.getMarginTopMm()));
        double right = mmToPoints(marginForPreset(settings.getMarginsPreset(), settings.getMarginRightMm()));
        double bottom = mmToPoints(marginForPreset(settings.getMarginsPreset(), settings.getMarginBottomMm()));
        double left = mmToPoints(marginForPreset(settings.getMarginsPreset(), settings.getMarginLeftMm()));
        paper.setImageableArea(left, top, Math.max(10, widthPts - left - right),
            Math.max(10, heightPts - top - bottom));

        pageFormat.setPaper(paper);
        pageFormat.setOrientation(landscapeSheet ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return pageFormat;
    }

    /**
     * 25.4 mm per inch and 72 points per inch, so 12.7 mm becomes 36 points.
     */
    private double mmToPoints(double millimeters) {
        return millimeters * 72.0d / 25.4d;
    }

    private PrintQuality qualityFrom(String quality) {
        if ("Draft".equalsIgnoreCase(quality)) {
            return PrintQuality.DRAFT;
        }
        if ("High".equalsIgnoreCase(quality)) {
            return PrintQuality.HIGH;
        }
        return PrintQuality.NORMAL;
    }

    /**
     * Sort key for quality names, unknown names last; Stream.sorted is stable on ordered streams,
     * so ties keep the printer's order.
     */
    private int qualityWeight(String quality) {
        if ("draft".equalsIgnoreCase(quality)) {
            return 1;
        }
        if ("normal".equalsIgnoreCase(quality)) {
            return 2;
        }
        if ("high".equalsIgnoreCase(quality)) {
            return 3;
        }
        return 4;
    }

    /**
     * A runtime exception from the service's own check counts as unsupported, so that attribute is
     * just omitted.
     */
    private boolean isSupported(PrintService printService, Attribute attribute) {
        try {
            return printService.isAttributeValueSupported(attribute, null, null);
        }
        catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Matches the public constants of the attribute class by their toString text or, as the
     * fallback paper sizes give them, their field name (ISO_A4 for "iso-a4"), ignoring case.
     * "Auto" and blank names mean no explicit choice.
     */
    private <T> T attributeByName(String name, Class<T> attributeClass) {
        if (name == null || name.isBlank() || "Auto".equalsIgnoreCase(name)) {
            return null;
        }
        // Scans the public fields, inherited ones included; values that are not instances of the
        // class are skipped and the first match wins, e.g. field NA_LETTER matches both
        // "NA_LETTER" and its text "na-letter".
        for (Field field : attributeClass.getFields()) {
            try {
                Object value = field.get(null);
                if (attributeClass.isInstance(value)
                        && (name.equalsIgnoreCase(value.toString()) || name.equalsIgnoreCase(field.getName()))) {
                    return attributeClass.cast(value);
                }
            }
            catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * Grid of columns by rows, where landscape is the sheet orientation actually printed. For 2-up
     * and 6-up the requested orientation is flipped: a portrait request for 2-up becomes two
     * side-by-side cells on a landscape sheet.
     */
    private record SheetLayout(int columns, int rows, boolean landscape) {

        /**
         * Any count without a case, including 1 or an unexpected value, gives a single cell.
         */
        static SheetLayout of(int pagesPerSheet, boolean landscape) {
            return switch (pagesPerSheet) {
                case 2 -> landscape ? new SheetLayout(1, 2, false) : new SheetLayout(2, 1, true);
                case 4 -> new SheetLayout(2, 2, landscape);
                case 6 -> landscape ? new SheetLayout(2, 3, false) : new SheetLayout(3, 2, true);
                case 9 -> new SheetLayout(3, 3, landscape);
                case 16 -> new SheetLayout(4, 4, landscape);
                default -> new SheetLayout(1, 1, landscape);
            };
        }

        int pagesPerSheet() {
            return columns * rows;
        }
    }

    /**
     * Each sheet index takes the next block of pagesPerSheet entries from pageIndexes. It borrows
     * the caller's open document and reuses one renderer for every sheet.
     */
    private static final class PdfPrintable implements Printable {

        private final PDDocument document;
        private final PDFRenderer renderer;
        private final List<Integer> pageIndexes;
        private final SheetLayout layout;
        private final double scale;

        private PdfPrintable(PDDocument document, List<Integer> pageIndexes,
                             SheetLayout layout, int scalePercent) {
            this.document = document;
            this.renderer = new PDFRenderer(document);
            this.pageIndexes = pageIndexes;
            this.layout = layout;
            // Scale is clamped to 10–200 percent, so 250 becomes 2.0 and 0 becomes 0.1.
            this.scale = Math.max(10, Math.min(scalePercent, 200)) / 100.0d;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            // With 4-up and 10 selected pages, sheet 2 starts at entry 8 and draws 2 pages, and
            // sheet 3 starts at 12, past the end, so it returns NO_SUCH_PAGE. The print system may
            // call this more than once per sheet, so it keeps no per-sheet state.
            int firstPageIndex = pageIndex * layout.pagesPerSheet();
            if (firstPageIndex >= pageIndexes.size()) {
                return NO_SUCH_PAGE;
            }

            double cellWidth = pageFormat.getImageableWidth() / layout.columns();
            double cellHeight = pageFormat.getImageableHeight() / layout.rows();
            int renderedPages = Math.min(layout.pagesPerSheet(), pageIndexes.size() - firstPageIndex);

            try {
                for (int position = 0; position < renderedPages; position++) {
                    // Cells fill row by row: position 3 with 2 columns lands in column 1, row 1.
                    double x = pageFormat.getImageableX() + (position % layout.columns()) * cellWidth;
                    double y = pageFormat.getImageableY() + (position / layout.columns()) * cellHeight;
                    drawPage((Graphics2D) graphics, pageIndexes.get(firstPageIndex + position),
                        new Rectangle2D.Double(x, y, cellWidth, cellHeight));
                }
            }
            catch (Exception exception) {
                // Only the message of the cause is carried into the PrinterException.
                throw new PrinterException(exception.getMessage());
            }

            return PAGE_EXISTS;
        }

        /**
         * Fits the page into its cell with its aspect ratio kept, applies the user scale, centers
         * it and clips it to the cell. A 90 or 270 degree page rotation swaps the source sides.
         * For example, a 612 x 792 page in a 283 x 400 cell at 100% gets fit 0.4625, draws 283 x
         * 366.3 and is offset 16.9 points down.
         */
        private void drawPage(Graphics2D graphics, int pageIndex, Rectangle2D targetArea) throws IOException {
            PDPage page = document.getPage(pageIndex);
            PDRectangle cropBox = page.getCropBox();
            boolean rotated = page.getRotation() % 180 != 0;
            double sourceWidth = rotated ? cropBox.getHeight() : cropBox.getWidth();
            double sourceHeight = rotated ? cropBox.getWidth() : cropBox.getHeight();
            double fitScale = Math.min(targetArea.getWidth() / sourceWidth, targetArea.getHeight() / sourceHeight) * scale;

            double renderedWidth = sourceWidth * fitScale;
            double renderedHeight = sourceHeight * fitScale;
            double offsetX = targetArea.getX() + (targetArea.getWidth() - renderedWidth) / 2.0;
            double offsetY = targetArea.getY() + (targetArea.getHeight() - renderedHeight) / 2.0;

            // PDFBox applies the page rotation while rendering, which is why the source sides were
            // swapped above.
            BufferedImage image = renderer.renderImageWithDPI(pageIndex, (float) (RENDER_DPI * fitScale));
            // Draws on a copy so the clip does not carry over to the next cell; the copy is
            // disposed once drawing ends.
            Graphics2D clippedGraphics = (Graphics2D) graphics.create();
            clippedGraphics.clip(targetArea);
            AffineTransform transform = AffineTransform.getTranslateInstance(offsetX, offsetY);
            // Maps the image's pixel size exactly onto the rendered size, absorbing the rounding
            // from rendering at a fractional DPI.
            transform.scale(renderedWidth / image.getWidth(), renderedHeight / image.getHeight());
            clippedGraphics.drawImage(image, transform, null);
            clippedGraphics.dispose();
        }
    }
}
