/*
 * Plain stand-in for the car platform's vehicle listener (android.vehicle.listeners), which no
 * registry serves.
 */
package android.vehicle.listeners;

import android.vehicle.packets.notifyPackets.tboxinfo.ParkingLamp;
import android.vehicle.packets.notifyPackets.vehicleInfo.BackAcc;

public class VehicleListenerBase {

    public void onParkingLampChange(ParkingLamp parkingLamp) {
    }

    public void onBackAccChange(BackAcc backAcc) {
    }
}
