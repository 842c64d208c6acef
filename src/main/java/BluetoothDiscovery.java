import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
* Bluetooth device discovery
*/
public final class BluetoothDiscovery implements Runnable, DiscoveryListener 
{
	public Vector devices=new Vector();
	public String uuidText;
	public UUID[] uuids;
	public int maxAttributes=0;
	public int searchIndex=0;
	// Service searches started and not yet completed
	public int pendingSearches=0;
	public ServerSearch listener=null;
	public int inquiryStatus=0;

	/**
	* Construct a device discovery manager.
	* @param classUuid the UUID of the service the devices should advertise
	*/
	public BluetoothDiscovery(String classUuid)
	{
		uuidText=classUuid;
		uuids=new UUID[1];
		// false selects the long form, so the string is read as a full 128-bit UUID.
		uuids[0]=new UUID(classUuid, false);
	}

	/**
	* Begin the device inquiry.
	* @param ssListener interface to notify when the inquiry has completed.
	*/
	public final void startDiscovery(ServerSearch ssListener)
	{
		// Clear any devices found in a previous inquiry
		clearDevices();
		synchronized(devices)
		{
			inquiryStatus=0;
			listener=ssListener;
		}
		// Falls back to 10 when the property is missing, cannot be parsed, or is not positive.
		maxAttributes=10;
		// Bound the number of service searches by the device's property
		try
		{
			int devAttrib=Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max"));
			if(devAttrib>0)
				maxAttributes=devAttrib;
		} catch(Exception e){}
		try
		{
			LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
		} catch(Exception e){
			synchronized(devices)
			{
				// The inquiry never started, so inquiryCompleted is never called and no waiting
				// thread is started.
				inquiryStatus=1;
			}
		}
	}

	/**
	* Cancel any in-progress device searches
	*/
	public final void stopDiscovery() throws Exception
	{
		// Uses the search transaction ID each device holds in transID to cancel its service search.
		LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
		synchronized(devices)
		{
			for(int i=0;i<devices.size();i++)
			{
				DiscoveredDevice dd=(DiscoveredDevice)devices.elementAt(i);
				LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(dd.transID);
			}
		}
	}

	/**
	* Remove known devices
	*/
	public final void clearDevices()
	{
		synchronized(devices)
		{
			devices.removeAllElements();
		}
	}

	/**
	* Get the number of devices discovered during inquiry.
	* @return the discovered device count
	*/
	public final int getDeviceCount()
	{
		synchronized(devices)
		{
			return devices.size();
		}
	}

	/**
	* Get a discovered device
	*/
	public final DiscoveredDevice getDevice(int i)
	{
		DiscoveredDevice dev=null;
		synchronized(devices)
		{
			dev=(DiscoveredDevice)devices.elementAt(i);
		}
		return dev;
	}

	/** 
	* Called, in a seperate thread, when a new Bluetooth device is discovered.
	* @param btDevice the remote device
	* @param cod the class of device
	*/
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		synchronized(devices)
		{
			// Every device is kept here. Devices without the service are removed later in
			// serviceSearchCompleted.
			devices.addElement(new DiscoveredDevice(btDevice, this));
		}
	}

	/**
	* Called, in a seperate thread, when an inquiry is completed.
	* @param discType the completion status
	*/
	public final void inquiryCompleted(int discType)
	{
		// The waiter thread cannot enter its wait until this method releases the devices lock. It
		// then reports after all searches are done or after 10 s, whichever comes first.
		Thread t=new Thread(this);
		t.start();

		synchronized(devices)
		{
			searchIndex=0;
			pendingSearches=0;
			// For each device, start discovering information
			for(searchIndex=0;searchIndex<devices.size()&&searchIndex<maxAttributes;searchIndex++)
			{
				DiscoveredDevice dd=(DiscoveredDevice)devices.elementAt(searchIndex);
				try
				{
					dd.transID=LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
							null, uuids, dd.device, this);
					pendingSearches++;
				} catch(BluetoothStateException ex){
					// The radio takes no more searches now: this device and the rest are started
					// as searches complete.
					break;
				}
			}
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord){}

	/** 
	* Called, in a separate thread, when service discovery completes for a BT device.
	* @param transID the transaction identifier of the completed search
	* @param respCode the completion status
	*/
	public final void serviceSearchCompleted(int transID, int respCode)
	{
		synchronized(devices)
		{
			pendingSearches--;
			// Any result other than a completed search is dropped, including no records found.
			// Only devices offering the UUID stay in the list.
			if(respCode!=DiscoveryListener.SERVICE_SEARCH_COMPLETED)
			{
				// remove the device whose search has this transaction id
				for(int i=0;i<devices.size();i++)
				{
					DiscoveredDevice dd=(DiscoveredDevice)devices.elementAt(i);
					if(dd.transID==transID)
					{
						devices.removeElementAt(i);
						// The devices after it move down one place, so the next to search does too
						if(i<searchIndex)
							searchIndex--;
						break;
					}
				}
			}

			// For each remaining device, start discovering information. No completion comes for a
			// search that cannot start, so that device is dropped as a failed search and the next
			// one is tried.
			while(searchIndex<devices.size())
			{
				DiscoveredDevice dd=(DiscoveredDevice)devices.elementAt(searchIndex);
				try
				{
					dd.transID=LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
							null, uuids, dd.device, this);
					pendingSearches++;
					searchIndex++;
					break;
				} catch(BluetoothStateException ex){
					devices.removeElementAt(searchIndex);
				}
			}
			// The list is reported once no search is left running
			if(pendingSearches==0)
				devices.notify();
		}
	}
	
	/**
	* Called, in a separate thread, after the inquiry completes; waits up to
	* 10 seconds for the service searches, then notifies the listener.
	*/
	public final void run()
	{
		synchronized(devices)
		{
			try
			{
				devices.wait(10000);
			}catch(InterruptedException e){}
			// The listener runs while holding the devices lock. Its calls back into getDevice and
			// getDeviceCount re-enter that lock on the same thread.
			if(listener!=null)
				listener.showServerList();
		}
	}
} // End of class BluetoothDiscovery
