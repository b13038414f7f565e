/*
 * Prints through a PrinterService built outside Spring to the PDF printer, then counts the pages
 * of the printed file to check page ranges, copies and pages per sheet. Each print waits, through
 * printed, for its own new output file.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.service.PrinterService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrintOptionsTest extends AppTestSupport {

    private final PrinterService printerService = new PrinterService();

    @Test
    void printsTheSelectedPagesOnTheSheetsAndCopiesAsked() throws Exception {
        AppSettings settings = new AppSettings();
        settings.setPrinterName("PDF");
        settings.setPageRanges("2-3,10");
        settings.setCopies(2);
        Path sheets = print(5, settings);
        // The ranges "2-3,10" on a five-page PDF keep pages 2 and 3; there is no page 10, so 2
        // sheets come out.
        assertEquals(2, pages(sheets));
        // The copies go to CUPS inside the job, which cups-pdf prints once.
        assertTrue(Files.readString(spooled(sheets), StandardCharsets.ISO_8859_1).contains("/NumCopies 2"));

        settings.setPageRanges("7-9");
        settings.setCopies(1);
        // None of the pages 7-9 exists in a five-page PDF, and all 5 pages are printed.
        assertEquals(5, pages(print(5, settings)));

        settings.setPageRanges(null);
        settings.setPagesPerSheet(2);
        // Two pages per sheet put 3 pages on 2 sheets: pages 1 and 2 on one, page 3 on the other.
        assertEquals(2, pages(print(3, settings)));
    }

    private Path print(int pages, AppSettings settings) throws Exception {
        Path pdf = pdfFile(pages);
        return printed(() -> {
            printerService.print(pdf, settings, "Options");
            return null;
        });
    }

    /** The job file that CUPS keeps for the job that printed these sheets. */
    private static Path spooled(Path sheets) {
        // The output name ends in job_N.pdf, where N is the CUPS job number. That number names the
        // spooled file, so job 42 gives d00042-001.
        Matcher job = Pattern.compile("job_(\\d+)\\.pdf$").matcher(sheets.getFileName().toString());
        assertTrue(job.find());
        return Path.of("/var/spool/cups", "d%05d-001".formatted(Integer.parseInt(job.group(1))));
    }
}
