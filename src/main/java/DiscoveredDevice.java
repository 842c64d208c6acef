/*
 * Holds a Bluetooth remote device together with the BluetoothDiscovery that found it and a
 * transaction id. getName asks for the friendly name without forcing a new query of the device,
 * and returns null on I/O failure.
 */
import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public final class DiscoveredDevice
{
    public RemoteDevice device;
    public BluetoothDiscovery service;
    public int transID;
    
    public DiscoveredDevice(final RemoteDevice device, final BluetoothDiscovery service) {
        this.device = null;
        this.service = null;
        this.transID = 0;
        this.device = device;
        this.service = service;
    }
    
    public final String getName() {
        try {
            return this.device.getFriendlyName(false);
        }
        catch (IOException ex) {
            return null;
        }
    }
}
