/*
 * Declares static native entry points and loads two native libraries, in the order shown, when the
 * class is first initialized; if either fails to load, an UnsatisfiedLinkError is raised during
 * class initialization.
 */
package com.quavatia.jni;

public final class QuavaTiaJNI {
    static {
        System.loadLibrary("quavatia_ffi");
        System.loadLibrary("quavatia_android_jni");
    }

    public static native int retainNetworkInstance(String[] instanceNames);

    public static native int verifyPinnedPrivateHost(String host, byte[] fingerprintSha256);
    public static native int verifyPinnedPrivateHostFresh(String host, byte[] fingerprintSha256);
    public static native int runPersonalVpnInstance(String configToml);
    public static native int setTunFd(String instanceName, int fd);
    public static native String collectNetworkInfos();
}
