/*
 * Holds a run of sample indices as a start index and a length, with the inclusive end computed on
 * demand. It can pass between Android components as a Parcelable that writes and reads back its
 * two ints in the same order.
 */
package com.brilezo.ovolane;

import android.os.Parcel;
import android.os.Parcelable;

import com.brilezo.ovolane.logging.Logger;

public class SampleSlice implements Parcelable
{
    public int first;
    public int count;

    public SampleSlice( int first, int count )
    {
        this.first = first;
        this.count = count;
    }

    /**
     * This is the inclusive end index. For example, first 5 with count 3 gives 7. A count of 0
     * gives first - 1, one before the start.
     */
    public int last()
    {
        return this.first + this.count - 1;
    }

    void print()
    {
        Logger.d("SampleSlice", String.format( "\n---- SampleSlice --------------\n" ) );
        Logger.d("SampleSlice", String.format( "COUNT:   %d\n", this.count ) );
        Logger.d("SampleSlice", String.format( "FIRST:   %d\n", this.first ) );
        Logger.d("SampleSlice", String.format( "LAST:    %d\n", this.last() ) );
        Logger.d("SampleSlice", String.format( "--------------------------------\n\n" ) );
    }


    // Parcelable implementation
    public static final Parcelable.Creator<SampleSlice> CREATOR =
            new Creator<SampleSlice>()
            {
                @Override
                public SampleSlice createFromParcel(Parcel source) {
                    return new SampleSlice(source);
                }

                @Override
                public SampleSlice[] newArray(int size) {
                    return new SampleSlice[size];
                }
            };

    /**
     * Must read first and then count, the same order writeToParcel writes them.
     */
    public SampleSlice(Parcel source)
    {
        first = source.readInt();
        count = source.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(first);
        dest.writeInt(count);
    }
}
