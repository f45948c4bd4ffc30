// Stand-in for the SingSound evaluation SDK's server type (singengine, vendor AAR): only the constant the app uses.
package singengine;

public enum ServerType {
    CLOUD
}
