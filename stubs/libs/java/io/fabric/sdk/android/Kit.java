// Stand-in for the Fabric kit base type (Fabric is not served by any registry): a kit is
// anything handed to Fabric.with(...). Nothing is started and nothing is sent anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
