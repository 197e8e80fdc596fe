/*
 * Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer: the entries a
 * listing or query found. After release() it is empty.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {

    private volatile List<Metadata> entries;

    MetadataBuffer(List<Metadata> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<Metadata>(entries));
    }

    public int getCount() {
        return entries.size();
    }

    public Metadata get(int position) {
        return entries.get(position);
    }

    public void release() {
        entries = Collections.emptyList();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return entries.iterator();
    }
}
