// Stand-in for the Fabric SDK: a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
