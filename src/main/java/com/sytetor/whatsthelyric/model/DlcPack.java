/*
 * Holds one downloadable pack's name, map position, description and installed flag. Its file names
 * are built from the pack number, zero-padded to two digits.
 */
package com.sytetor.whatsthelyric.model;

import java.io.File;
import java.util.Locale;

public class DlcPack {
    private String name;
    private String description;
    private double posX, posY;
    /**
     * Stays false until setInstalled; DlcCatalog sets it from a file check.
     */
    private boolean installed = false;
    private int number;

    public DlcPack(String name, int number, double posX, double posY, String shortDesc, String longDesc) {
        this.name = name;
        this.number = number;
        this.posX = posX;
        this.posY = posY;
        // Holds the long description; getDescription returns this text.
        this.description = longDesc;
    }

    public String getDataFileName() {
        // E.g. number 7 gives "dlc07.txt". The default locale decides the digits used.
        return String.format(Locale.getDefault(),"dlc%02d.txt",number);
    }

    public String getDirectoryName() {
        // E.g. number 7 gives "dlc07/" with the platform separator.
        return String.format(Locale.getDefault(),"dlc%02d" + File.separator,number);
    }

    public int getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getChecksumFileName() {
        return String.format(Locale.getDefault(),"dlc%02d.md5",number);
    }

    public String getName() {
        return name;
    }

    public double getPosX() {
        return posX;
    }

    public double getPosY() {
        return posY;
    }

    public String getZipFileName() {
        return String.format(Locale.getDefault(),"dlc%02d.zip",number);
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
