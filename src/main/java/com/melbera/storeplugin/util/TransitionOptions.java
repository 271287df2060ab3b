package com.melbera.storeplugin.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the opening screen hands on in the "transition_options" extra.
 */
public class TransitionOptions {

    /**
     * A view of the new screen, by id, and the screen position it grows from.
     */
    public static class TransitionOption implements Parcelable {
        public int viewId;
        public int x;
        public int y;

        public TransitionOption(int viewId, int x, int y) {
            this.viewId = viewId;
            this.x = x;
            this.y = y;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(viewId);
            dest.writeInt(x);
            dest.writeInt(y);
        }

        public static final Creator<TransitionOption> CREATOR = new Creator<TransitionOption>() {
            @Override
            public TransitionOption createFromParcel(Parcel in) {
                return new TransitionOption(in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public TransitionOption[] newArray(int size) {
                return new TransitionOption[size];
            }
        };
    }
}
