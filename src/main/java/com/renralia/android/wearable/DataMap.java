/*
 * Holds typed values under string keys in insertion order and converts them to and from bytes.
 * toByteArray walks the map with writeMap and writeValue, and fromByteArray rebuilds it with
 * readMap and readValue. Both sides share the length-prefixed writeBytes and readBytes encoding
 * for strings and byte arrays. Nested maps and lists recurse through the same writer and reader.
 * The typed getters never throw on a wrong type; they return null, 0 or false instead.
 */
package com.renralia.android.wearable;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of values exchanged with the watch as the payload of data items and messages. Values are
 * String, Integer, Long, Boolean, Float, Double, Byte, byte[], String[], long[], float[],
 * {@link Asset}, DataMap, or an ArrayList of any of these (ArrayList&lt;DataMap&gt; for lists of
 * maps).
 *
 * <p>{@link #toByteArray()} writes a self-describing binary form: an int entry count, then for
 * each entry its key and a tagged value. Strings are an int byte length (-1 for null) followed by
 * UTF-8 bytes; arrays are an int length (-1 for null) followed by their elements; an Asset keeps
 * only its digest and inline bytes.
 */
public class DataMap {

    /**
     * A fixed charset for every key and string makes the bytes decode the same on either node,
     * whatever the platform default.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // Value tags of the binary form.
    private static final int TYPE_NULL = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_INT = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_BOOLEAN = 4;
    private static final int TYPE_FLOAT = 5;
    private static final int TYPE_DOUBLE = 6;
    private static final int TYPE_BYTE = 7;
    private static final int TYPE_BYTE_ARRAY = 8;
    private static final int TYPE_STRING_ARRAY = 9;
    private static final int TYPE_LONG_ARRAY = 10;
    private static final int TYPE_FLOAT_ARRAY = 11;
    private static final int TYPE_ASSET = 12;
    private static final int TYPE_DATA_MAP = 13;
    /**
     * writeValue writes these tags as one byte and readValue's switch checks them, so renumbering
     * a tag makes bytes written before unreadable.
     */
    private static final int TYPE_LIST = 14;

    /**
     * Insertion order is kept, so toByteArray writes entries in the order they were put, and the
     * same sequence of puts always gives the same bytes.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public DataMap() {
    }

    /**
     * Stores the value as it is; nested DataMaps and lists are kept by reference.
     */
    public void put(String key, Object value) {
        // No type check happens here; an unsupported value fails only later, in toByteArray.
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        map.put(key, value);
    }

    /**
     * Copies every entry of the other map into this one (a shallow copy).
     */
    public void putAll(DataMap dataMap) {
        // Entries of the other map replace same-named entries here, and nested maps and lists are
        // then shared by both maps.
        map.putAll(dataMap.map);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        // A non-String value under the key also gives null, the same as an absent key.
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Returns defaultValue when the key is absent or holds no int.
     */
    public int getInt(String key, int defaultValue) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key) {
        Object value = map.get(key);
        // Only a Long matches: an Integer stored under the key gives 0, not its value.
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean getBoolean(String key) {
        Object value = map.get(key);
        // Absent or non-Boolean values give false.
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public Asset getAsset(String key) {
        Object value = map.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public DataMap getDataMap(String key) {
        Object value = map.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = map.get(key);
        // Any ArrayList matches, whatever its elements; reading an element as a DataMap throws
        // ClassCastException when the list holds other values.
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    /**
     * The live key set: removing a key from it removes the entry.
     */
    public Set<String> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    /**
     * A copy of the entries.
     */
    public Map<String, Object> getMap() {
        // Being a HashMap, the copy does not keep insertion order.
        return new HashMap<String, Object>(map);
    }

    public static DataMap fromMap(Map<String, Object> values) {
        DataMap dataMap = new DataMap();
        // Values are taken as they are, without the Bundle and list conversion that fromBundle
        // does.
        dataMap.map.putAll(values);
        return dataMap;
    }

    /**
     * Copies the bundle's entries. Nested Bundles become DataMaps, and lists of Bundles become
     * lists of DataMaps.
     */
    public static DataMap fromBundle(Bundle bundle) {
        DataMap dataMap = new DataMap();
        // Values of types toByteArray cannot write, such as int[], are kept here and only fail on
        // serialisation.
        for (String key : bundle.keySet()) {
            dataMap.map.put(key, fromBundleValue(bundle.get(key)));
        }
        return dataMap;
    }

    private static Object fromBundleValue(Object value) {
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        if (value instanceof List) {
            // Any List becomes an ArrayList, the only list type writeValue accepts; elements are
            // converted recursively, so a list of Bundles becomes a list of DataMaps.
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(fromBundleValue(element));
            }
            return list;
        }
        return value;
    }

    /**
     * Serialises the map in the binary form described on the class.
     *
     * @throws IllegalArgumentException when a value has a type the form cannot hold
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeMap(out, this);
            // Pushes any bytes the DataOutputStream still holds into the array before it is read.
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Same as {@link #toByteArray()}.
     */
    public byte[] toBytes() {
        return toByteArray();
    }

    /**
     * Parses bytes written by {@link #toByteArray()}. Null or empty bytes give an empty map.
     *
     * @throws IllegalArgumentException when the bytes are not a serialised DataMap
     */
    public static DataMap fromByteArray(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return new DataMap();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            DataMap dataMap = readMap(in);
            // Example: a valid map followed by one extra byte parses but leaves available() at 1,
            // so it is refused instead of being returned as a partial read.
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after DataMap");
            }
            return dataMap;
        } catch (IOException e) {
            // EOFException from truncated input and the IOExceptions of checkLength and readValue
            // all end up here.
            throw new IllegalArgumentException("Unable to parse DataMap", e);
        }
    }

    private static void writeMap(DataOutputStream out, DataMap dataMap) throws IOException {
        // Worked example: {"a": 1} is the count as an int (4 bytes), the key as length 1 and one
        // byte (5), then tag 2 and an int (5), 14 bytes in all.
        out.writeInt(dataMap.map.size());
        for (Map.Entry<String, Object> entry : dataMap.map.entrySet()) {
            writeString(out, entry.getKey());
            writeValue(out, entry.getKey(), entry.getValue());
        }
    }

    private static DataMap readMap(DataInputStream in) throws IOException {
        DataMap dataMap = new DataMap();
        // A count larger than the entries present ends in EOFException at the first missing key.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = readString(in);
            dataMap.map.put(key, readValue(in));
        }
        return dataMap;
    }

    private static void writeValue(DataOutputStream out, String key, Object value)
            throws IOException {
        // null must be tested first: every instanceof below is false for it, and the last branch
        // calls getClass on the value.
        if (value == null) {
            out.writeByte(TYPE_NULL);
        } else if (value instanceof String) {
            out.writeByte(TYPE_STRING);
            writeString(out, (String) value);
        } else if (value instanceof Integer) {
            out.writeByte(TYPE_INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(TYPE_LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeByte(TYPE_BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Float) {
            out.writeByte(TYPE_FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(TYPE_DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Byte) {
            out.writeByte(TYPE_BYTE);
            out.writeByte((Byte) value);
        } else if (value instanceof byte[]) {
            out.writeByte(TYPE_BYTE_ARRAY);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof String[]) {
            // Elements may be null, since writeString writes them as length -1; a null array
            // itself never reaches here because it matched TYPE_NULL.
            String[] array = (String[]) value;
            out.writeByte(TYPE_STRING_ARRAY);
            out.writeInt(array.length);
            for (String element : array) {
                writeString(out, element);
            }
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            out.writeByte(TYPE_LONG_ARRAY);
            out.writeInt(array.length);
            for (long element : array) {
                out.writeLong(element);
            }
        } else if (value instanceof float[]) {
            float[] array = (float[]) value;
            out.writeByte(TYPE_FLOAT_ARRAY);
            out.writeInt(array.length);
            for (float element : array) {
                out.writeFloat(element);
            }
        } else if (value instanceof Asset) {
            Asset asset = (Asset) value;
            out.writeByte(TYPE_ASSET);
            // Only the digest and the inline bytes are kept; a null digest is written as -1, which
            // readValue turns back into an inline asset.
            writeString(out, asset.getDigest());
            writeBytes(out, asset.getData());
        } else if (value instanceof DataMap) {
            out.writeByte(TYPE_DATA_MAP);
            writeMap(out, (DataMap) value);
        } else if (value instanceof ArrayList) {
            ArrayList<?> list = (ArrayList<?>) value;
            out.writeByte(TYPE_LIST);
            out.writeInt(list.size());
            for (Object element : list) {
                // The list's key is passed down only so that an error names where the bad element
                // sits.
                writeValue(out, key, element);
            }
        } else {
            // toByteArray lets this escape, so one bad value makes the whole serialisation fail
            // with no output.
            throw new IllegalArgumentException("Unsupported value type "
                    + value.getClass().getName() + " for key " + key);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        // readByte is signed, so a byte of 0x80 or above gives a negative type and lands in
        // default.
        int type = in.readByte();
        switch (type) {
            case TYPE_NULL:
                return null;
            case TYPE_STRING:
                return readString(in);
            case TYPE_INT:
                // Primitives come back boxed (Integer, Long and so on), which is what the typed
                // getters test for.
                return in.readInt();
            case TYPE_LONG:
                return in.readLong();
            case TYPE_BOOLEAN:
                return in.readBoolean();
            case TYPE_FLOAT:
                return in.readFloat();
            case TYPE_DOUBLE:
                return in.readDouble();
            case TYPE_BYTE:
                return in.readByte();
            case TYPE_BYTE_ARRAY:
                return readBytes(in);
            case TYPE_STRING_ARRAY: {
                // readLength rejects a negative count, so this tag never yields a null String[].
                String[] array = new String[readLength(in)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = readString(in);
                }
                return array;
            }
            case TYPE_LONG_ARRAY: {
                long[] array = new long[readLength(in)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readLong();
                }
                return array;
            }
            case TYPE_FLOAT_ARRAY: {
                float[] array = new float[readLength(in)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readFloat();
                }
                return array;
            }
            case TYPE_ASSET: {
                String digest = readString(in);
                byte[] data = readBytes(in);
                // A non-null digest wins: the inline bytes are still read, which keeps the stream
                // position right, but they are dropped and the asset refers to its digest only.
                return digest != null ? Asset.createFromRef(digest) : Asset.createFromBytes(data);
            }
            case TYPE_DATA_MAP:
                return readMap(in);
            case TYPE_LIST: {
                // The size is checked against the bytes left before new ArrayList(size) reserves
                // capacity.
                int size = readLength(in);
                ArrayList<Object> list = new ArrayList<Object>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            default:
                throw new IOException("Unknown value type " + type);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // Null is written as length -1, so a null string reads back as null, distinct from a
        // zero-length one.
        writeBytes(out, value == null ? null : value.getBytes(UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(value.length);
            out.write(value);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        // Example: with 10 bytes left, length 10 passes and length 11 fails in checkLength before
        // the array is allocated.
        byte[] bytes = new byte[checkLength(in, length)];
        in.readFully(bytes);
        return bytes;
    }

    private static int readLength(DataInputStream in) throws IOException {
        return checkLength(in, in.readInt());
    }

    /**
     * Every element takes at least one byte, so a length beyond the bytes left means the input is
     * no DataMap; this keeps malformed input from allocating a huge array.
     */
    private static int checkLength(DataInputStream in, int length) throws IOException {
        if (length < 0 || length > in.available()) {
            throw new IOException("Bad length " + length);
        }
        return length;
    }

    @Override
    public String toString() {
        // Entries print in insertion order; byte arrays and other arrays print as object
        // references, not their content.
        return map.toString();
    }
}
