/*
 * Chooses a DownloadStorage for a download type. Only FILE yields a DataFileStorage, any other
 * type returns null, and a null type throws at the switch.
 */
package com.renralia.companion.appstore.service.download.storage;

import com.renralia.companion.appstore.service.download.DownloadProxy;

/**
 * 依据不同的场景产生相应的存储器
 *
 */
public class StorageFactory {

    public final static DownloadStorage create(DownloadProxy.DownType type) {
        DownloadStorage result = null;

        switch (type) {
            case FILE:
                result = new DataFileStorage();
        }

        return result;
    }
}
