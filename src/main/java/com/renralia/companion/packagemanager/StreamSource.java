/*
 * Empty abstract base extended by AssetFileSource and RawResourceSource; it declares no members,
 * so getDescriptor cannot be called through this type.
 */
package com.renralia.companion.packagemanager;

public abstract class StreamSource {
}
