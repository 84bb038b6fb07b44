/*
 * A Glide cache key built from one long value. Equal values compare equal, hash alike and feed the
 * same bytes into the disk cache digest.
 */
package com.branenex.app;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

class LongCacheKey implements Key {
    private final long value;

    public LongCacheKey(long value) {
        this.value = value;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The 64-byte buffer holds the value big-endian in its first 8 bytes and zeros in the
        // rest.
        messageDigest.update(
                ByteBuffer.allocate(64).putLong(value).array()
        );
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LongCacheKey) && value == ((LongCacheKey)other).value;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(value).hashCode();
    }
}
