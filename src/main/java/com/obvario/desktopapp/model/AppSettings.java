/*
 * A mutable bean holding connection and print settings, with Jackson annotations. The three
 * connection fields marked JsonIgnore are never written to or read from JSON, so they hold values
 * only when set through their setters. Print fields start with the defaults below. When Jackson
 * fills the bean through its no-argument constructor and setters, any key missing from the JSON
 * keeps its default. No setter validates or normalises its input.
 */
package com.obvario.desktopapp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AppSettings {

    // Excluded from JSON serialization and deserialization.
    @JsonIgnore
    private String apiBaseUrl;
    @JsonIgnore
    private String websocketUrl;
    @JsonIgnore
    private String failoverPath;
    /**
     * Unlike the connection fields above, the token is included in JSON.
     */
    private String token;
    /**
     * Null until set; the same holds for pageRanges, paperSizeName and trayName.
     */
    private String printerName;
    /**
     * Defaults to a single copy.
     */
    private int copies = 1;
    private String pageRanges;
    /**
     * Orientation, colour, duplex, quality and margin preset are free-form strings, and their
     * defaults are these literal labels.
     */
    private String orientation = "Portrait";
    private String colorMode = "Color";
    private String duplexMode = "One-sided";
    private String paperSizeName;
    private String trayName;
    private String quality = "Normal";
    private String marginsPreset = "Default";
    /**
     * Margins are in millimetres; 12.7 mm equals half an inch on each side.
     */
    private double marginTopMm = 12.7;
    private double marginRightMm = 12.7;
    private double marginBottomMm = 12.7;
    private double marginLeftMm = 12.7;
    /**
     * 100 means the content prints at its natural size.
     */
    private int scalePercent = 100;
    /**
     * Defaults to one page per sheet.
     */
    private int pagesPerSheet = 1;

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    public void setWebsocketUrl(String websocketUrl) {
        this.websocketUrl = websocketUrl;
    }

    public String getFailoverPath() {
        return failoverPath;
    }

    public void setFailoverPath(String failoverPath) {
        this.failoverPath = failoverPath;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getCopies() {
        return copies;
    }

    /**
     * Stores the value as given, without range checks; the same applies to the other numeric
     * setters.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    public String getPageRanges() {
        return pageRanges;
    }

    public void setPageRanges(String pageRanges) {
        this.pageRanges = pageRanges;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public String getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }

    public String getPaperSizeName() {
        return paperSizeName;
    }

    public void setPaperSizeName(String paperSizeName) {
        this.paperSizeName = paperSizeName;
    }

    public String getTrayName() {
        return trayName;
    }

    public void setTrayName(String trayName) {
        this.trayName = trayName;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getMarginsPreset() {
        return marginsPreset;
    }

    public void setMarginsPreset(String marginsPreset) {
        this.marginsPreset = marginsPreset;
    }

    public double getMarginTopMm() {
        return marginTopMm;
    }

    public void setMarginTopMm(double marginTopMm) {
        this.marginTopMm = marginTopMm;
    }

    public double getMarginRightMm() {
        return marginRightMm;
    }

    public void setMarginRightMm(double marginRightMm) {
        this.marginRightMm = marginRightMm;
    }

    public double getMarginBottomMm() {
        return marginBottomMm;
    }

    public void setMarginBottomMm(double marginBottomMm) {
        this.marginBottomMm = marginBottomMm;
    }

    public double getMarginLeftMm() {
        return marginLeftMm;
    }

    public void setMarginLeftMm(double marginLeftMm) {
        this.marginLeftMm = marginLeftMm;
    }

    public int getScalePercent() {
        return scalePercent;
    }

    public void setScalePercent(int scalePercent) {
        this.scalePercent = scalePercent;
    }

    public int getPagesPerSheet() {
        return pagesPerSheet;
    }

    public void setPagesPerSheet(int pagesPerSheet) {
        this.pagesPerSheet = pagesPerSheet;
    }
}
