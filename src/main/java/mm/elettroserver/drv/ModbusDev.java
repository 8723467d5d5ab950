/*
 * Emulates a controller in RAM: each instance reads and writes one integer stored under its
 * controller address in a map shared by all instances. Separate objects built with the same
 * address therefore see the same value, and input and output reads both return that one value.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/** emulatore in ram */
public class ModbusDev extends ModbusInterface 
{
    private static Logger log=Logger.getLogger(ModbusDev.class.getName());
    	
        private String ctrladdress=null;
	private static Map<String,Integer>regvalues=new HashMap<String,Integer>();

	protected ModbusDev(){}
    	public ModbusDev(String controller) throws Exception
    	{	log.info("ModbusDev "+controller);
		this.ctrladdress=controller;
    	}
	@Override public int getOutputRegister() throws Exception 
	{
		log.info("ModbusDev getOutputRegister");
		// An address that has never been written reads as 0.
		return regvalues.get(ctrladdress)==null?0:regvalues.get(ctrladdress).intValue();
    	}
	@Override public void setOutputRegister(int reg, HashMap<Integer,Integer>mapprenota) throws Exception 
	{
		log.info("ModbusDev setOutputRegister value="+reg);
		regvalues.put(ctrladdress,reg);	
	}
	@Override public int getInputRegister() throws Exception 
	{
		log.info("ModbusDev getInputRegister");
		return regvalues.get(ctrladdress)==null?0:regvalues.get(ctrladdress).intValue();
	}
	@Override public void close() throws Exception 
	{	log.info("ModbusDev close");
	}
	
}
