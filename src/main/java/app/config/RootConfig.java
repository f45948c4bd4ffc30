/*
 * Holds a version string and three nested value types: a Range of two ints, a Counter of one int
 * and a Size of width and height. It carries them all across Android Parcels. writeToParcel writes
 * the version first and then each nested value through writeParcelable, which lets each nested
 * class write its own ints. The Parcel constructor reads them back in that same order. Any field
 * written as null, including a version set to null, is read back as null.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

public class RootConfig implements Parcelable {

    private Range range;

    private Counter counter;
    private Size size;

    /**
     * Defaults to an empty string for instances made with the no-arg constructor; the Parcel
     * constructor overwrites it with whatever was written.
     */
    private String version = "";

    /**
     * The order must match writeToParcel: version, range, counter, size.
     */
    protected RootConfig(Parcel in) {
        version = in.readString();
        range = in.readParcelable(Range.class.getClassLoader());
        counter = in.readParcelable(Counter.class.getClassLoader());
        size = in.readParcelable(Size.class.getClassLoader());
    }

    public static final Creator<RootConfig> CREATOR = new Creator<RootConfig>() {
        @Override
        public RootConfig createFromParcel(Parcel in) {
            return new RootConfig(in);
        }

        @Override
        public RootConfig[] newArray(int size) {
            return new RootConfig[size];
        }
    };

    public Range getRange() {
        return range;
    }

    public RootConfig() {
    }

    public Counter getCounter() {
        return counter;
    }

    public Size getSize() {
        return size;
    }

    /**
     * Returns 0, meaning no file descriptors are among the contents; the nested classes do the
     * same.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeParcelable(range, flags);
        dest.writeParcelable(counter, flags);
        dest.writeParcelable(size, flags);
    }

    /**
     * Width and height are plain ints with no checks; both are 0 until set.
     */
    public static class Size implements Parcelable {
        private int width;

        private int height;

        public Size() {
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Reads width before height, matching writeToParcel. For width 1280 and height 720 the
         * parcel holds 1280 then 720; reading in the other order would swap them.
         */
        protected Size(Parcel in) {
            this.width = in.readInt();
            this.height = in.readInt();
        }

        public static final Creator<Size> CREATOR = new Creator<Size>() {
            @Override
            public Size createFromParcel(Parcel in) {
                return new Size(in);
            }

            @Override
            public Size[] newArray(int size) {
                return new Size[size];
            }
        };

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.width);
            dest.writeInt(this.height);
        }
    }

    /**
     * Stores min and max as given; nothing enforces min <= max.
     */
    public static class Range implements Parcelable {
        private int min;

        private int max;

        public int getMax() {
            return max;
        }

        public int getMin() {
            return min;
        }

        public Range() {
        }

        /**
         * Reads min then max. A Range with min 2 and max 5 is written as the ints 2 and 5, so
         * reading max first would give min 5 and max 2.
         */
        protected Range(Parcel in) {
            this.min = in.readInt();
            this.max = in.readInt();
        }

        public static final Creator<Range> CREATOR = new Creator<Range>() {
            @Override
            public Range createFromParcel(Parcel in) {
                return new Range(in);
            }

            @Override
            public Range[] newArray(int size) {
                return new Range[size];
            }
        };

        public void setMax(int max) {
            this.max = max;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setMin(int min) {
            this.min = min;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.min);
            dest.writeInt(this.max);
        }
    }


    /**
     * Wraps a single int count, 0 until set, written and read as one int.
     */
    public static class Counter implements Parcelable {
        private int count;
        protected Counter(Parcel in) {
            this.count = in.readInt();
        }

        public static final Creator<Counter> CREATOR = new Creator<Counter>() {
            @Override
            public Counter createFromParcel(Parcel in) {
                return new Counter(in);
            }

            @Override
            public Counter[] newArray(int size) {
                return new Counter[size];
            }
        };

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Counter() {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.count);
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setCounter(Counter counter) {
        this.counter = counter;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
