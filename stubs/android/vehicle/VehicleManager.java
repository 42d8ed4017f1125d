/*
 * Plain stand-in for the car platform's vehicle service (android.vehicle.VehicleManager), which
 * no registry serves. It has no vehicle behind it: no packet is cached and no update is sent.
 * MainActivity.isEnableCheckVehicleStatus() is false, so the app does not reach it.
 */
package android.vehicle;

import android.os.Looper;
import android.vehicle.listeners.VehicleListenerBase;

public class VehicleManager {

    public <T> T getDefinedPacketCache(Class<T> packet) {
        return null;
    }

    public void requestVehicleDefinedUpdates(Class<?>[] packets, int rate, VehicleListenerBase listener, Looper looper) {
    }

    public void removeVehicleUpdates(VehicleListenerBase listener) {
    }
}
