/*
 * Plain stand-in for the car platform's ignition key packet, which no registry serves.
 */
package android.vehicle.packets.notifyPackets.vehicleInfo;

public class BackAcc {

    public enum KEY_STATUS {
        OFF, ACC, ON, CRANK
    }

    private KEY_STATUS mKeyOnStatus = KEY_STATUS.OFF;

    public KEY_STATUS getKeyOnStatus() {
        return mKeyOnStatus;
    }
}
