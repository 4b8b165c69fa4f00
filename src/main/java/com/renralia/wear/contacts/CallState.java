/*
 * Parcelable holder for a call's number, name and label, written and read as three strings in one
 * fixed order.
 */
package com.renralia.wear.contacts;

import android.os.Parcel;
import android.os.Parcelable;

public class CallState implements Parcelable{
    
    public String number;
    public String name;
    public String label;
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.number);
        dest.writeString(this.name);
        dest.writeString(this.label);
    }
    
    public static final Creator<CallState> CREATOR = new Creator<CallState>() {
        
        @Override
        public CallState createFromParcel(Parcel source) {
            // Reads must follow the order writeToParcel used; reordering either side silently
            // swaps the three values.
            CallState state = new CallState();
            state.number = source.readString();
            state.name = source.readString();
            state.label = source.readString();
            return state;
        }
        
        @Override
        public CallState[] newArray(int size) {
            return new CallState[size];
        }
        
    };
    
}
