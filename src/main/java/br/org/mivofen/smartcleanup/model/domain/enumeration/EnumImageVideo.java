package br.org.mivofen.smartcleanup.model.domain.enumeration;

/**
 * Kind of a media item; the id is stored in the database column "type".
 */
public enum EnumImageVideo {

    IMAGE(0), VIDEO(1), FOLDER(2);

    private final int id;

    EnumImageVideo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
