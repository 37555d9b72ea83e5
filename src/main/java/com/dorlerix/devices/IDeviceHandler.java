/*
 * Receives connection open, data and close events keyed by connection ID, plus device
 * availability; also defines permission states.
 */
package com.dorlerix.devices;

public interface IDeviceHandler {
    enum DevicePermissionState {Unknown, Missing, Pending, Denied, Granted};

    void handleNewConnection(int cid);
    void handleIncomingData(int cid, byte[] data);
    void handleConnectionClosed(int cid);
    void handleDeviceAvailability(DeviceService.DeviceAvailability availability);
}
