/*
 * Plain stand-in for the car platform's parking brake packet, which no registry serves.
 */
package android.vehicle.packets.notifyPackets.tboxinfo;

public class ParkingLamp {
    private boolean mBreakOn;

    public boolean isVehicleBreakOn() {
        return mBreakOn;
    }
}
