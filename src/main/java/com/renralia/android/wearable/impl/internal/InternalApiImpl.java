package com.renralia.android.wearable.impl.internal;

import com.renralia.android.wearable.internal.InternalApi;

/**
 * The instance behind Wearable.INTERNAL_API. No call is made through it.
 */
public class InternalApiImpl implements InternalApi {
}
