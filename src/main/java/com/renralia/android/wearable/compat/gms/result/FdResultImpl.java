/*
 * Holds a Status and an asset file descriptor, and exposes the descriptor either raw or as a
 * stream. Concrete subclasses supply release, so this class never frees anything itself.
 */
package com.renralia.android.wearable.compat.gms.result;

import android.os.ParcelFileDescriptor;

import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.DataApi;

import java.io.InputStream;

/**
 * The hll GetFdForAssetResult of a Play services asset call. Subclasses say how release() frees
 * the source result.
 */
public abstract class FdResultImpl implements DataApi.GetFdForAssetResult {

    private final Status status;
    private final ParcelFileDescriptor fd;

    public FdResultImpl(Status status, ParcelFileDescriptor fd) {
        this.status = status;
        this.fd = fd;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public ParcelFileDescriptor getFd() {
        return fd;
    }

    @Override
    public InputStream getInputStream() {
        // Each call wraps the same descriptor in a new auto-closing stream, so closing any one
        // stream closes the descriptor for all of them; a null fd gives a null stream.
        return fd == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(fd);
    }
}
