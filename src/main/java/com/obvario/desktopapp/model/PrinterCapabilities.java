/*
 * Record holding the option lists a printer offers: paper sizes, trays, qualities and
 * pages-per-sheet counts.
 */
package com.obvario.desktopapp.model;

import java.util.List;

public record PrinterCapabilities(List<String> paperSizes,
                                  List<String> trays,
                                  List<String> qualities,
                                  List<Integer> pagesPerSheetOptions) {
}
