// Stand-in for the SingSound evaluation SDK's audio type (singengine, vendor AAR): only the constant the app uses.
package singengine;

public enum AudioType {
    WAV
}
