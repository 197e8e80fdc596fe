/* Stand-in for Google Play services' com.google.android.gms.drive.DriveContents. */
package com.google.android.gms.drive;

import java.io.OutputStream;

public interface DriveContents {

    OutputStream getOutputStream();
}
