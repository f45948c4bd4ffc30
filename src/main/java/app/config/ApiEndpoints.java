/*
 * Holds four string lists of endpoints, grouped as ws, wss, http and https, and carries them
 * across Android Parcels. writeToParcel writes the four lists in a fixed order, and the Parcel
 * constructor reads them back in that same order. A list written as null comes back as null.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ApiEndpoints implements Parcelable {
    private ArrayList ws;

    private ArrayList wss;

    private ArrayList http;

    private ArrayList https;

    /**
     * Reads must follow the write order ws, wss, http, https; swapping two lines would put each
     * list into the wrong field.
     */
    protected ApiEndpoints(Parcel in) {
        ws = in.createStringArrayList();
        wss = in.createStringArrayList();
        http = in.createStringArrayList();
        https = in.createStringArrayList();
    }

    public static final Creator<ApiEndpoints> CREATOR = new Creator<ApiEndpoints>() {
        @Override
        public ApiEndpoints createFromParcel(Parcel in) {
            return new ApiEndpoints(in);
        }

        @Override
        public ApiEndpoints[] newArray(int size) {
            return new ApiEndpoints[size];
        }
    };

    public ArrayList getWss() {
        return wss;
    }

    public void setHttp(ArrayList http) {
        this.http = http;
    }

    public void setHttps(ArrayList https) {
        this.https = https;
    }

    public ApiEndpoints() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(ws);
        dest.writeStringList(wss);
        dest.writeStringList(http);
        dest.writeStringList(https);
    }

    public void setWs(ArrayList ws) {
        this.ws = ws;
    }

    public void setWss(ArrayList wss) {
        this.wss = wss;
    }
}
