/*
 * Finds a serial port profile service on a discovered Bluetooth device and opens a stream to it.
 * connect starts a service search for the device's UUID and blocks on lock until a discovery
 * callback notifies it. The wait ends with either a btspp record stored by servicesDiscovered or
 * no record at all. The record's URL is then opened, wrapped in a StreamLink and kept in
 * connection.
 */
import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SppConnector implements DiscoveryListener
{
    public StreamLink connection;
    public Object lock;
    public ServiceRecord serviceRecord;
    
    public SppConnector()
    {
        this.lock = new Object();
    }
    
    public final void disconnect()
    {
        this.closeConnection();
    }
    
    public final void connect(final DiscoveredDevice discoveredDevice) throws IOException
    {
        this.serviceRecord = null;
        this.connection = null;
        // The false flag makes the string parse as a long UUID.
        final UUID[] uuidSet = { new UUID(discoveredDevice.service.uuidText, false) };
        synchronized (this.lock) {
            final DiscoveryAgent localAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            localAgent.searchServices(null, uuidSet, discoveredDevice.device, this);
            try {
                // Woken by servicesDiscovered or serviceSearchCompleted
                this.lock.wait();
            }
            catch (InterruptedException ex) {}
        }
        // When no record was found, connect returns with connection still null and throws nothing.
        if (this.serviceRecord != null) {
            final int n = 0;
            // Security level 0 asks for neither authentication nor encryption, and false means
            // this side need not be master.
            final String url = this.serviceRecord.getConnectionURL(n, false);
            if (!url.startsWith("btspp")) {
                throw new IOException("Protocol mismatch");
            }
            this.connection = new StreamLink((StreamConnection)Connector.open(url));
            this.serviceRecord = null;
        }
    }
    
    public final void closeConnection()
    {
        if (this.connection != null) {
            try {
                // The return still runs the finally block, so connection is cleared whether close
                // succeeds or fails. A close failure is swallowed.
                this.connection.close();
                return;
            }
            catch (IOException ex) {}
            finally {
                this.connection = null;
            }
        }
        else {
            return;
        }
    }
    
    /**
     * Drops the reference without closing the stream.
     */
    public final void clearConnection()
    {
        this.connection = null;
    }
    
    /**
     * Only the first record is examined. A URL that isn't btspp returns without notifying, so
     * connect waits for serviceSearchCompleted instead.
     */
    public final void servicesDiscovered(final int n, final ServiceRecord[] array) {
        int length = 0;
        if (length < array.length) {
            final String url = array[length].getConnectionURL(0, false);
            if (!url.startsWith("btspp")) {
                return;
            }
            synchronized (this.lock) {
                this.serviceRecord = array[length];
                this.lock.notifyAll();
            }
        }
    }
    
    public final void serviceSearchCompleted(final int transID, final int respCode) {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
    
    public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
    }
    
    public final void inquiryCompleted(final int discType) {
    }
}
