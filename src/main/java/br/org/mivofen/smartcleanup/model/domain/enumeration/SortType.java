package br.org.mivofen.smartcleanup.model.domain.enumeration;

/**
 * Sort types to be used list menu option of category image screen
 */
public enum SortType {
    /**
     * Declaration order sets ordinal() and the order of values().
     */
    SORT_BY_DATE, SORT_BY_FOLDER, SORT_BY_TYPE, SORT_BY_STATUS,SORT_BY_SIZE
}
