/*
 * Key and value pair that marks a return to the gallery.
 */
package br.org.mivofen.smartcleanup.abstracts;

public interface GalleryResponse {

    String RETURN_TO_GALLERY_KEY = "RETURN_TO_GALLERY";
    int RETURN_TO_GALLERY_VALUE = 1;

}
