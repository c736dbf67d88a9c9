/*
 * Base class and factory for the reader objects. It keeps the link settings that every subclass
 * puts in front of its driver parameters, and Create builds a subclass from an exact,
 * case-sensitive name, returning null for any other name.
 */
package com.zenvitor;

import android.content.Context;

public class CreateObject {

	public String communicationSet;
	public String portName;
	public void setComm(int port,int baud,int pid,int vid,String com){
		// The trailing comma lets subclasses append arguments directly: setComm(0,9600,0,0,...)
		// gives "0,9600,0,0,", and slot 1 then makes "0,9600,0,0,1".
		communicationSet = port +","+ baud+","+ pid+","+ vid+",";
		portName = com;
	}
	public static Object Create(Context context,String devname)
	{
		if(devname.equals("IccCard"))
			return new IccCard(context);
		if(devname.equals("IdCard"))
			return new IdCard(context);
		if(devname.equals("Magcard"))
			return new Magcard(context);
		if(devname.equals("MemCard"))
			return new MemCard(context);
		if(devname.equals("M1Card"))
			return new M1Card(context);
		if(devname.equals("PbocCard"))
			return new PbocCard(context);
		if(devname.equals("ModuleState"))
			return new ModuleState(context);

		return null;
	}
}
