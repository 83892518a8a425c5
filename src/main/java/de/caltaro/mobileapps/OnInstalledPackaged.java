package de.caltaro.mobileapps;

/** Receives the outcome of an ApplicationManager installation: 1 for success, another code for failure. */
public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
