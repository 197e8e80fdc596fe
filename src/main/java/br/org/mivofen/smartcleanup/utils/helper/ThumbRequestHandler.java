/*
 * Lets Picasso load thumbnails for URIs with the video scheme. canHandleRequest claims those URIs,
 * and load takes the part after the scheme as a file path and asks ThumbnailUtils for a frame.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "video:&lt;path&gt;" URIs: loads a frame of the video as its thumbnail.
 */
public class ThumbRequestHandler extends RequestHandler {

    public static final String VIDEO_SCHEME = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && VIDEO_SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(request.uri.getSchemeSpecificPart(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        // A null frame is turned into an IOException, so Picasso sees a failed load rather than a
        // null bitmap.
        if (thumbnail == null) {
            throw new IOException("No thumbnail for " + request.uri);
        }
        return new Result(thumbnail, Picasso.LoadedFrom.DISK);
    }
}
