/*
 * Groups an AppConfig and three endpoint sets into one Parcelable. writeToParcel nests each member
 * with writeParcelable, which records the member's class before its contents. The Parcel
 * constructor reads them back in the same order and uses each class's loader to find its CREATOR.
 * Getters and setters exist only for the ginger and api endpoint sets.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigBundle implements Parcelable {
    private AppConfig appConfig;
    private GingerEndpoints gingerEndpoints;

    private LoggerEndpoints loggerEndpoints;

    /**
     * Must read in the order written: appConfig, gingerEndpoints, loggerEndpoints, apiEndpoints. A
     * field written as null is read back as null.
     */
    protected ConfigBundle(Parcel in) {
        appConfig = in.readParcelable(AppConfig.class.getClassLoader());
        gingerEndpoints = in.readParcelable(GingerEndpoints.class.getClassLoader());
        loggerEndpoints = in.readParcelable(LoggerEndpoints.class.getClassLoader());
        apiEndpoints = in.readParcelable(ApiEndpoints.class.getClassLoader());
    }

    public static final Creator<ConfigBundle> CREATOR = new Creator<ConfigBundle>() {
        @Override
        public ConfigBundle createFromParcel(Parcel in) {
            return new ConfigBundle(in);
        }

        @Override
        public ConfigBundle[] newArray(int size) {
            return new ConfigBundle[size];
        }
    };

    public GingerEndpoints getGingerEndpoints() {
        return gingerEndpoints;
    }

    public ApiEndpoints getApiEndpoints() {
        return apiEndpoints;
    }

    public void setGingerEndpoints(GingerEndpoints gingerEndpoints) {
        this.gingerEndpoints = gingerEndpoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Declared below the other fields, but written and read last, after loggerEndpoints.
     */
    private ApiEndpoints apiEndpoints;

    public void setApiEndpoints(ApiEndpoints apiEndpoints) {
        this.apiEndpoints = apiEndpoints;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are passed through unchanged to each nested writeToParcel.
        dest.writeParcelable(appConfig, flags);
        dest.writeParcelable(gingerEndpoints, flags);
        dest.writeParcelable(loggerEndpoints, flags);
        dest.writeParcelable(apiEndpoints, flags);
    }

    /**
     * Leaves every member null, so writeToParcel then writes four null entries.
     */
    public ConfigBundle() {
    }
}
