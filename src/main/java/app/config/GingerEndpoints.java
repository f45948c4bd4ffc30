/*
 * Has the same shape as the api endpoint set: four string lists, ws, wss, http and https, carried
 * across Parcels. toString prints all four for logs.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GingerEndpoints implements Parcelable {
    private ArrayList ws;

    private ArrayList wss;

    private ArrayList http;

    private ArrayList https;

    /**
     * Reads ws, wss, http, https in the same order writeToParcel writes them;
     * createStringArrayList returns null for a list that was written as null.
     */
    protected GingerEndpoints(Parcel in) {
        ws = in.createStringArrayList();
        wss = in.createStringArrayList();
        http = in.createStringArrayList();
        https = in.createStringArrayList();
    }

    public static final Creator<GingerEndpoints> CREATOR = new Creator<GingerEndpoints>() {
        @Override
        public GingerEndpoints createFromParcel(Parcel in) {
            return new GingerEndpoints(in);
        }

        @Override
        public GingerEndpoints[] newArray(int size) {
            return new GingerEndpoints[size];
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

    public GingerEndpoints() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor, or lists land in
        // the wrong fields.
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

    @Override
    public String toString() {
        return "GingerEndpointsEntity{" +
                "ws=" + ws +
                ", wss=" + wss +
                ", http=" + http +
                ", https=" + https +
                '}';
    }


}
