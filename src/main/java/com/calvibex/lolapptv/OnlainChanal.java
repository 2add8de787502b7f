/*
 * Holds one channel's title, id, logo source, progName, file name, fromFile flag, bitmap and image
 * URI. Both constructors turn a null or empty logo source into the marker NOTLOGO, so getSrcImage
 * returns null or empty only if setSrcImage stores such a value. urlChanal, image and uriImage
 * start null.
 */
package com.calvibex.lolapptv;

import android.graphics.Bitmap;

import java.net.URI;

public class OnlainChanal {

    private Bitmap image;
    private URI uriImage;
    private String titleChanal;
    private String urlChanal;
    private String idChanal;
    private String srcImage;
    private String progName;
    private String fileName;
    /**
     * False unless the six-argument constructor sets it; the three-argument constructor leaves it
     * false.
     */
    private boolean fromFile;

    public OnlainChanal(String titleChanal, String idChanal, String srcImage) {
        this.titleChanal = titleChanal;
        this.idChanal = idChanal;
        if (srcImage ==null || srcImage.equals("")) {
            this.srcImage = "NOTLOGO";
        }else{
            this.srcImage = srcImage;
        }
        urlChanal = null;
        image = null;
        uriImage = null;
    }

    /**
     * Same as the three-argument constructor plus progName, fileName and fromFile, which the
     * shorter one leaves null, null and false.
     */
    public OnlainChanal(String titleChanal, String idChanal, String srcImage, String progName, String fileName, boolean fromFile) {
        this.titleChanal = titleChanal;
        this.idChanal = idChanal;
        if (srcImage ==null || srcImage.equals("")) {
            this.srcImage = "NOTLOGO";
        }else{
            this.srcImage = srcImage;
        }
        this.progName = progName;
        urlChanal = null;
        image = null;
        uriImage = null;
        this.fileName = fileName;
        this.fromFile = fromFile;
    }

    public void setIdChanal(String idChanal) {
        this.idChanal = idChanal;
    }

    public String getProgName() {
        return progName;
    }

    public String getIdChanal() {
        return idChanal;
    }

    /**
     * No method here assigns urlChanal after construction, so this returns null.
     */
    public String getUrlChanal() {
        return urlChanal;
    }

    public String getTitleChanal() {
        return titleChanal;
    }

    public String getSrcImage() {
        return srcImage;
    }

    public void setSrcImage(String srcImage) {
        this.srcImage = srcImage;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean getFromFile() {
        return fromFile;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Recycles the bitmap, if one is loaded, so it must not be drawn afterwards.
     */
    public void clearImage() {
        if (image != null) {
            image.recycle();
        }
        // Clearing the field after recycle makes getImage return null instead of a recycled
        // bitmap, and a second call skips recycle.
        image = null;
    }

    public URI getUriImage() {
        return uriImage;
    }

    public void setUriImage(URI uriImage) {
        this.uriImage = uriImage;
    }

}
