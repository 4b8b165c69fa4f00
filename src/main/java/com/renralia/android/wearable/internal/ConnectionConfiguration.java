/*
 * Immutable, parcelable description of one connection: name, address, type, role, an enabled flag
 * and a version. The parcel layout is version, name, address, type, role, then enabled as int 1 or
 * 0; parse in CREATOR and writeToParcel must keep that order. The public constructor always stamps
 * version 1, while the private one keeps whatever version a parcel carried. equals and hashCode
 * cover all six fields, so instances can serve as map keys or set members.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;

import java.util.Arrays;

public class ConnectionConfiguration implements SafeParcelable {
  public static final Parcelable.Creator<ConnectionConfiguration> CREATOR = new Parcelable.Creator<ConnectionConfiguration>() {
    @Override
    public ConnectionConfiguration createFromParcel(Parcel parcel) {
      return parse(parcel);
    }

    @Override
    public ConnectionConfiguration[] newArray(int size) {
      return arrayOf(size);
    }

    public ConnectionConfiguration parse(Parcel parcel) {
      int i = parcel.readInt();
      String name = parcel.readString();
      String address = parcel.readString();
      int type = parcel.readInt();
      int role = parcel.readInt();
      // Only the exact value 1 reads as enabled; 0 or any other int reads as false.
      boolean enabled = parcel.readInt() == 1;
      return new ConnectionConfiguration(i, name, address, type, role, enabled);
    }

    public ConnectionConfiguration[] arrayOf(int size) {
      return new ConnectionConfiguration[size];
    }
  };
  private final String name;
  private final String address;
  private final int type;
  private final int role;
  private final boolean enabled;
  final int version;

  /**
   * Private so that only parsing can set a version other than 1.
   */
  private ConnectionConfiguration(int version, String name, String address,
      int type, int role, boolean enabled) {
    this.version = version;
    this.name = name;
    this.address = address;
    this.type = type;
    this.role = role;
    this.enabled = enabled;
  }

  public ConnectionConfiguration(String name, String address,
      int type, int role, boolean enabled) {
    this(1, name, address, type, role, enabled);
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.version);
    dest.writeString(this.name);
    dest.writeString(this.address);
    dest.writeInt(this.type);
    dest.writeInt(this.role);
    dest.writeInt(this.enabled ? 1 : 0);
  }

  @Override
  public boolean equals(Object other) {
    boolean flag = false;
    if ((other instanceof ConnectionConfiguration)) {
      ConnectionConfiguration configuration = (ConnectionConfiguration) other;
      // All six fields must match, version included, so a parcel at version 2 is unequal to an
      // otherwise identical local instance at version 1.
      if ((configuration.version == this.version) &&
          (configuration.name.equals(this.name)) && (configuration.address
          .equals(this.address)) &&
          (configuration.type == this.type) && (configuration.role == this.role) && configuration.enabled == this.enabled) {
        flag = true;
      }
    }

    return flag;
  }

  public String getAddress() {
    return this.address;
  }

  public String getName() {
    return this.name;
  }

  public int getRole() {
    return this.role;
  }

  public int getType() {
    return this.type;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields equals compares, keeping equal instances on equal hash codes.
    return Arrays
        .hashCode(new Object[]{Integer.valueOf(this.version), this.name, this.address, Integer
            .valueOf(this.type), Integer.valueOf(this.role), Boolean.valueOf(this.enabled)});
  }

  @Override
  public String toString() {
    // The version is left out of this text, so two unequal instances can print identically.
    return "ConnectionConfiguration[ mName=" + this.name + ", mAddress=" + this.address + ", mType=" + this.type + ", mRole=" + this.role + ", mEnabled=" + this.enabled +
        "]";
  }

}
