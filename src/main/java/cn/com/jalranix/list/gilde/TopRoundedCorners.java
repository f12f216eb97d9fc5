/*
 * Glide bitmap transformation that rounds only the top two corners of an image by a fixed radius.
 * Equality, hash code and the disk cache key are all derived from that radius, so Glide can reuse
 * cached results between instances with the same radius and keeps different radii apart.
 */
package cn.com.jalranix.list.gilde;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TopRoundedCorners extends BitmapTransformation {
    private static final String ID = "cn.com.jalranix.note.gilde.TopRoundedCorners";
    /**
     * The ID text is encoded once with Glide's CHARSET and fed into every disk cache key so this
     * transformation's cache entries differ from other transformations'.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final int roundingRadius;

    public TopRoundedCorners(int roundingRadius) {
        this.roundingRadius = roundingRadius;
        // The check runs after the assignment, so a radius of zero or less still throws
        // IllegalArgumentException and no instance is returned.
        Preconditions.checkArgument(roundingRadius > 0, "roundingRadius must be greater than 0.");
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TopRoundedCorners) {
            TopRoundedCorners that = (TopRoundedCorners) o;
            return roundingRadius == that.roundingRadius;
        }
        return false;
    }

    @Override
    protected Bitmap transform(
            BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Only the top-left and top-right corners are rounded
        return TransformationUtils.roundedCorners(pool, toTransform, roundingRadius, roundingRadius,0,0);
    }


    @Override
    public int hashCode() {
        // A fixed seed combined with the radius hash, consistent with equals, which compares only
        // the radius.
        return Util.hashCode(
                517168831,
                Util.hashCode(roundingRadius));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);

        // The radius is written as four big-endian bytes, e.g. 8 becomes 00 00 00 08, so each
        // radius adds a distinct suffix to the key.
        byte[] radiusData = ByteBuffer.allocate(4).putInt(roundingRadius).array();
        messageDigest.update(radiusData);
    }

}
