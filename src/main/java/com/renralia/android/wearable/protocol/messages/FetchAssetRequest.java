/*
 * Carries three strings, asset id, package name and signature, as protobuf fields 1 to 3. writeTo
 * and computeSerializedSize share the same skip-if-empty checks, so the precomputed length matches
 * the bytes written, and mergeFrom fills the fields back in from the peer's encoding. Chained
 * setters build a request before it is placed in DataMessage field 6.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Asks the peer to send the asset with this id (digest) owned by the given app; the peer answers
 * with a SetAssetRequest.
 */
public final class FetchAssetRequest extends MessageNano {

    /**
     * Every field starts as "" rather than null, and setters must not be given null, because
     * writeTo and computeSerializedSize call isEmpty on each one.
     */
    private String assetId = "";
    private String packageName = "";
    private String signature = "";

    public String getAssetId() {
        return assetId;
    }

    public FetchAssetRequest setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public FetchAssetRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public FetchAssetRequest setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Empty strings are never written. A request with no package name therefore parses back
        // with packageName "", the same as its initializer.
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
    public FetchAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // A length-delimited field n has tag n * 8 + 2, giving 10, 18 and 26 here. A
                // string seen twice keeps the last value.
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
                    // Unknown fields are skipped. Parsing ends early only when parseUnknownField
                    // meets an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
