/*
 * Encodes asset id, package name and signature as protobuf fields 1 to 3 inside DataMessage field
 * 7. writeTo and computeSerializedSize check the same fields, so the computed size matches the
 * bytes written, and mergeFrom reads only those three. A fourth field, filePath, lives only in the
 * object; hasFilePath and isFileAsset both test it for non-emptiness.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Sends the asset with this id (digest) owned by the given app. The file content follows the
 * message as file pieces (see DataMessage.attachment). filePath is local and not sent: on the
 * sender the file to stream, on the receiver the temp file the pieces were written to.
 */
public final class SetAssetRequest extends MessageNano {

    private String assetId = "";
    private String packageName = "";
    private String signature = "";
    /**
     * setFilePath must not be given null, because hasFilePath calls isEmpty on this field.
     */
    private String filePath = "";

    public String getAssetId() {
        return assetId;
    }

    public SetAssetRequest setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public SetAssetRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public SetAssetRequest setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public SetAssetRequest setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /**
     * Any non-empty string counts as a path, whether or not a file exists there.
     */
    public boolean hasFilePath() {
        return !filePath.isEmpty();
    }

    /**
     * True when a file is to be streamed after the message.
     */
    public boolean isFileAsset() {
        // Gives the same answer as hasFilePath. A received request answers true only after
        // setFilePath is called on it, because mergeFrom never sets the path.
        return hasFilePath();
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Empty strings are skipped and filePath is never written, so computeSerializedSize must
        // leave filePath out as well.
        if (!assetId.isEmpty()) {
            output.writeString(1, assetId);
        }
        if (!packageName.isEmpty()) {
            output.writeString(2, packageName);
        }
        if (!signature.isEmpty()) {
            output.writeString(3, signature);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (!assetId.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(1, assetId);
        }
        if (!packageName.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
        }
        if (!signature.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(3, signature);
        }
        return size;
    }

    @Override
    public SetAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Only tags 10, 18 and 26 (fields 1 to 3, length-delimited) are read. Any other
                // field number is skipped and dropped.
                case 10:
                    assetId = input.readString();
                    break;
                case 18:
                    packageName = input.readString();
                    break;
                case 26:
                    signature = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
