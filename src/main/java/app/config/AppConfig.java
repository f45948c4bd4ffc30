/*
 * Wraps a single string, baseic, so it can pass through an Android Parcel, with toString giving
 * its value for logs.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig implements Parcelable {
    private String baseic;


    /**
     * The only constructor reads from a Parcel, so instances come from CREATOR; a string written
     * as null is read back as null.
     */
    protected AppConfig(Parcel in) {
        baseic = in.readString();
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            return new AppConfig(in);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseic);
    }

    @Override
    public String toString() {
        return "AppConfigEntity{" +
                "baseic='" + baseic + '\'' +
                '}';
    }
}
