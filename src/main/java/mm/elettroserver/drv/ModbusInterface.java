/*
 * Base driver with no-op defaults that read 0, plus a factory that picks the implementation by
 * address prefix.
 */
package mm.elettroserver.drv;

import java.util.HashMap;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;

public class ModbusInterface
{
    private static Logger log=Logger.getLogger(ModbusInterface.class.getName());

    public  static ModbusInterface new_plc(String ctrladdress,HashMap<Integer,ElettroRelay>all_rele_map) throws Exception
   {
		// Example: DEV1 gives the RAM emulator, a PC_CMD.EXE address gives the process launcher,
		// and any other string is parsed as a TCP address and connected at once.
		if(ctrladdress.matches("^DEV.*"))
			return new ModbusDev(ctrladdress);
		else if(ctrladdress.matches("^PC_CMD.EXE.*"))
			return new ModbusExecute(ctrladdress,all_rele_map);
 		else	return new ModbusTcp(ctrladdress);
   }
    public  int getOutputRegister() throws Exception 
    {	return 0;
    }
    public  void setOutputRegister(int reg,HashMap<Integer,Integer>mapprenota) throws Exception 
    {}
    public  int getInputRegister() throws Exception 
    {	return 0;
    }    
    public  void close() throws Exception 
    {}
}
