/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit: Fabric is a crash-reporting service that is
 * not served here. A kit is only something handed to Fabric.with.
 */
package io.fabric.sdk.android;

/**
 * A component passed to {@link Fabric#with}.
 */
public abstract class Kit {
}
