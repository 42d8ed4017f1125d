/*
 * Stand-in for the car platform's instrument cluster service (android.cluster.ClusterManager,
 * getSystemService("cluster")), which no registry serves. It logs each command and its data
 * under the tag ClusterManager. The host registers it as the "cluster" service.
 */
package android.cluster;

import android.os.Bundle;
import android.util.Log;

public class ClusterManager {
    public static final String TAG = "ClusterManager";

    public void sendCommand(int command, Bundle data) {
        Log.i(TAG, command + " " + data);
    }

    public void sendCommand(int command, int value) {
        Log.i(TAG, command + " " + value);
    }
}
