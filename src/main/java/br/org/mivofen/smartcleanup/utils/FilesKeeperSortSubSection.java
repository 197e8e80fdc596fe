/*
 * Holds the state of one titled, dated subsection of a grid. It holds n placeholder GridItems
 * built up front, an item list that starts empty, and three counters. Callers set and read the
 * counters, and this class never updates them itself.
 */
package br.org.mivofen.smartcleanup.utils;

import br.org.mivofen.smartcleanup.view.utils.GridItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilesKeeperSortSubSection {

    private String subCategoryTitle;
    private Date subCategoryDate;
    private int size;
    /**
     * This counter starts at 1, not 0.
     */
    private int itensInCurrentLine = 1;
    private int sizeCurrentItens;

    private List<GridItem> placeHolders = new ArrayList<>();
    private List<GridItem> itens = new ArrayList<>();


    public FilesKeeperSortSubSection(String title, Date dataCategory, int n) {
        this.subCategoryTitle = title;
        this.subCategoryDate = dataCategory;

        // If n is zero or negative, no placeholders are created.
        for (int i = 0; i < n; i++) {
            // Each placeholder is built with the true flag of GridItem.
            GridItem item = new GridItem(true);
            placeHolders.add(item);
        }
    }


    public int getItensInCurrentLine() {
        return itensInCurrentLine;
    }

    public void setItensInCurrentLine(int itensInCurrentLine) {
        this.itensInCurrentLine = itensInCurrentLine;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @return the place holders
     */
    public List<GridItem> getPlaceHolders() {
        // This returns the live list, so any changes a caller makes to it change this subsection.
        return placeHolders;
    }

    @Override
    public String toString() {
        // For example, size 12 and 3 items in the current line give "12 | 3".
        return Integer.toString(size) + " | " + Integer.toString(itensInCurrentLine);
    }

    public int getSizeCurrentItens() {
        return sizeCurrentItens;
    }

    public void setSizeCurrentItens(int sizeCurrentItens) {
        this.sizeCurrentItens = sizeCurrentItens;
    }

    /**
     * Like getPlaceHolders, this returns the live list that callers fill.
     */
    public List<GridItem> getItens() {
        return itens;
    }

    public String getSubCategoryTitle() {
        return subCategoryTitle;
    }

    public void setSubCategoryTitle(String subCategoryTitle) {
        this.subCategoryTitle = subCategoryTitle;
    }

    public Date getSubCategoryDate() {
        return subCategoryDate;
    }

    public void setSubCategoryDate(Date subCategoryDate) {
        this.subCategoryDate = subCategoryDate;
    }


}
