// Stand-in for Fabric's Kit (not served): a service handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
