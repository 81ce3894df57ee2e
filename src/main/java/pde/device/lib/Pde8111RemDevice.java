/*
 * Remote device proxy for this family that reuses the parent remote-device behaviour and adds its
 * own clone and register-ordering helpers. cloneProxy builds a sibling proxy on the same handle,
 * key and server and records it in cloneList. CompareRegisterAddress orders registers by absolute
 * address.
 */
package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.remote.lib.PdeRemLib;

public class Pde8111RemDevice extends PdeAltairRemDevice {
	
	public Pde8111RemDevice(int h , PdeDeviceKey key , PdeRemLib rServer) throws UnknownHostException, RemoteException
	{
		super(h ,key ,rServer);
	}
	
  @Override
  protected void orderEepromRegisterList(){
	  boolean reOrder = false;
      ArrayList<PdeDevRegister> regList = device.getEeppromPdeDevRegisterList();
      if ( regList == null || regList.size() < 2 ){
		  return;
      }
      // Stops at the first adjacent pair whose addresses descend; lists that are null or have
      // fewer than two entries return before this.
      for (int i = 1 ; i < regList.size() && !reOrder ;i++){
    	  if ( regList.get(i - 1).getAbsoluteAddress() > regList.get(i).getAbsoluteAddress()){
    		  reOrder = true;
    	  }
	  }
	  
  }

	@Override
	public PdeDeviceProxy cloneProxy() {
		PdeDeviceProxy Clone_Proxy;
		try{
			Clone_Proxy = new Pde8111RemDevice(this.devHandle,this.deviceKey,this.remoteServer);
		}catch(UnknownHostException e){
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		}
		catch(RemoteException e1){
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e1);
		}
		// Each clone is recorded in the inherited cloneList before it is returned; connection
		// errors are rethrown as unchecked UnsupportedOperationException.
		cloneList.add(Clone_Proxy);
		return Clone_Proxy;
	}

	protected int CompareRegisterAddress(PdeDevRegister r1, PdeDevRegister r2) {
		int ret = 0;
		// Only the same object compares as 0; two distinct registers with equal addresses give -1
		// in either order.
		if (r1 == r2){
			ret = 0;
		}else if ( r1.getAbsoluteAddress() <= r2.getAbsoluteAddress()){
			ret = -1;
		} else {
			ret= 1;
		}
		return ret;
	}
	
}
