/*
 * Carries two string lists, http and https, across Android Parcels and prints them in toString.
 * Only the Parcel constructor exists, so instances are built through CREATOR.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LoggerEndpoints implements Parcelable {
    private ArrayList http;

    private ArrayList https;

    /**
     * Reads http then https, the order writeToParcel writes them; a list written as null is read
     * back as null.
     */
    protected LoggerEndpoints(Parcel in) {
        http = in.createStringArrayList();
        https = in.createStringArrayList();
    }

    public static final Creator<LoggerEndpoints> CREATOR = new Creator<LoggerEndpoints>() {
        @Override
        public LoggerEndpoints createFromParcel(Parcel in) {
            return new LoggerEndpoints(in);
        }

        @Override
        public LoggerEndpoints[] newArray(int size) {
            return new LoggerEndpoints[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(http);
        dest.writeStringList(https);
    }

    @Override
    public String toString() {
        return "LoggerEndpointsEntity{" +
                "http=" + http +
                ", https=" + https +
                '}';
    }
}
