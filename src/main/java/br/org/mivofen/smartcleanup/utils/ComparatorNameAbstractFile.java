/*
 * Orders AbstractFile items by name using String.compareTo, which is case-sensitive. A null item
 * or name throws NullPointerException.
 */
package br.org.mivofen.smartcleanup.utils;

import br.org.mivofen.smartcleanup.model.AbstractFile;

import java.io.Serializable;
import java.util.Comparator;

public class ComparatorNameAbstractFile implements Comparator<AbstractFile>, Serializable {

    private static final long serialVersionUID = -2139008649690740370L;

    @Override
    public int compare(AbstractFile o1, AbstractFile o2) {
        return o1.getName().compareTo(o2.getName());
    }


}
