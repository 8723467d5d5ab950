/*
 * Speaks Modbus/TCP to one controller: the constructor parses the address and opens the socket.
 * The accessors build a one-register request, using function 0x03 to read and 0x10 to write, with
 * output at address 8 and input at 0. sendPdu adds the MBAP header, sends the request, and checks
 * the reply before returning the bytes after the function code. The socket and transaction counter
 * are shared, so each request must be answered before the next is sent.
 */
package mm.elettroserver.drv;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** serve per la gestione del protocollo MODBUS/TCP
<br>
<br>indirizzo del controller nella forma host[:porta]/unit oppure host
*/
public class ModbusTcp extends ModbusInterface 
{
    private static Logger log=Logger.getLogger(ModbusTcp.class.getName());
	private static int REGISTER_INPUT_RELAY=0;//address in input register per lettura hw relay
	private static int REGISTER_OUTPUT_RELAY=8;//address in output register per scrittura hw relay
	private static final boolean DUMP_STRUCT=false;
	private final int SOCKET_TIMEOUT_SECS=5;
	private static Pattern RE_ADDR_COMPL = Pattern.compile("(.+):([\\d]+)/([\\d]+)");
    	private static Pattern RE_ADDR_PART = Pattern.compile("(.+)/([\\d]+)");
    	private static Pattern RE_ADDR_SIMPLE = Pattern.compile("(.+)");

	
   	public ModbusTcp(String controller) throws Exception 
   	{
		String ctrladdress=null;
		int ctrlport=502;
		int ctrlunit=1;

		// Examples: plc:1502/3 gives port 1502 and unit 3, plc/3 gives port 502 and unit 3, and
		// plc gives port 502 and unit 1; the last pattern takes any non-empty string, so an empty
		// one throws.
		Matcher m1 = RE_ADDR_COMPL.matcher(controller);
        	if (m1.matches()) 
        	{	ctrladdress = m1.group(1);
			ctrlport = Integer.parseInt(m1.group(2));
	            	ctrlunit = Integer.parseInt(m1.group(3));
        	}
        	else 
        	{	m1 = RE_ADDR_PART.matcher(controller);
            		if (m1.matches()) 
            		{	ctrladdress = m1.group(1);
               			ctrlunit = Integer.parseInt(m1.group(2));
            		} 
            		else 
            		{	m1 = RE_ADDR_SIMPLE.matcher(controller);
               			if (m1.matches()) 
               			{	ctrladdress = m1.group(1);
               			} 
               			else
				{
	        			throw new Exception("Invalid controller address ["+controller+"]");
				}
            		}
        	}

		// Field initializers run before the constructor body whatever their textual position, so
		// the unit set here is not reset by the declaration below.
		this.unit=ctrlunit;
		log.info("ModbusTcp "+ctrladdress+":"+ctrlport);
		this.socket=new  Socket();
	        InetSocketAddress  socketAddress = new InetSocketAddress (ctrladdress,ctrlport);
        	// Both the connect and every later read wait at most 5000 ms, so a silent controller
        	// raises an exception instead of blocking.
        	socket.connect(socketAddress, 1000 * SOCKET_TIMEOUT_SECS);
		log.fine("connesso a "+socket);
	        socket.setSoTimeout(1000 * SOCKET_TIMEOUT_SECS);
   	}

	
	private  Socket socket=null;
	private  int counter=1;//serve per matching transazione richiesta/responso
	private  int unit = 0;
	@Override public int getOutputRegister() throws Exception 
	{
		return getRegister(REGISTER_OUTPUT_RELAY);
    	}
	@Override public void setOutputRegister(int reg,HashMap<Integer,Integer> mapprenota) throws Exception 
	{
		setRegister(REGISTER_OUTPUT_RELAY,reg);		
	}
	
	@Override public int getInputRegister() throws Exception 
	{
		return getRegister(REGISTER_INPUT_RELAY);
	}
	
    	private int getRegister(int address) throws Exception 
    	{
        	int qty = 1;//un solo registro
                byte[] data = new byte[4];
        	data[0] = (byte) (address >> 8);
        	data[1] = (byte) (address & 0xff);
        	data[2] = (byte) (qty >> 8);
        	data[3] = (byte) (qty & 0xff);

        	byte[] resp = sendPdu((byte) 0x03, data);

        	if (resp[0] != 2) 
        		throw new Exception("Illegal result length 0="+resp[0]);
        
        	// The reply after the function code is the byte count, then the value high byte first;
        	// for example, 02 01 04 gives 260.
        	int ret = ((resp[1] & 0xff) << 8) + (resp[2] & 0xff);
        
		return ret;
    	}
  
	
    	private void setRegister(int address, int val) throws Exception 
    	{
        	int qty = 1;
        	// Write-multiple request: address, quantity 1, byte count 2, then the value high byte
        	// first; only the low 16 bits of val are sent, and the echoed reply is not used.
        	byte[] data = new byte[7];
        	data[0] = (byte) (address >> 8);
        	data[1] = (byte) (address & 0xff);
        	data[2] = (byte) (qty >> 8);
        	data[3] = (byte) (qty & 0xff);
        	data[4] = (byte) 2; // countbytes ( 2 regis)
        	data[5] = (byte) (val >> 8);
        	data[6] = (byte) (val & 0xff);
        	sendPdu((byte) 0x10, data);
	}

    @Override
    public void close() throws Exception 
    {	log.fine("ModbusTcp close");
	socket.close();
    }


	/** gestisce lo scambio di dati col plc*/
    	private byte[] sendPdu(byte fc, byte[] data) throws Exception 
    	{
		byte buf[]=new byte[64];
        	Arrays.fill(buf,(byte)0);//req
		// Transaction ids start at 2 and wrap from 65534 to 0.
		counter=(counter+1)%65535;
		buf[0] = (byte) (counter >> 8);//transaction identifier
        	buf[1] = (byte) (counter & 0xff);//transaction identifier
        	buf[2] = (byte) 0; // protcol identifier
        	buf[3] = (byte) 0; // protcol identifier
		buf[4] = (byte) 0; // length high
        	// Only the low length byte is set, which is enough since data is at most 7 bytes: the
        	// length is 6 for a read and 9 for a write.
        	buf[5] = (byte) (2 + data.length); // length streampdu (unit identifier + function code + data)
        	buf[6] = (byte) (unit & 0xff);// unit identifier
		buf[7] = fc;//function code
		for(int i=0;i<data.length;i++)
			buf[8+i]=data[i];
		
		if(DUMP_STRUCT)dump("REQ",buf,1+5+data.length);

		socket.getOutputStream().write(buf,0,8+data.length);
		FilterInputStream ins=new  BufferedInputStream (socket.getInputStream());
		
        	Arrays.fill(buf,(byte)0);//resp
        	
		// A single read is taken as the whole reply; end of stream returns -1 and fails the length
		// check below.
		int nb=ins.read(buf,0,buf.length);
		if(DUMP_STRUCT)dump("RESPO",buf,nb);
		
		// Nine bytes is the 7-byte header, the function code and at least one data byte.
		if (nb < 9) 
    			throw new Exception("Message it too short nb="+nb);
    		
		if ((buf[0] != (byte) (counter >> 8)) || (buf[1] != (byte) (counter & 0xff))) 
    			throw new Exception(String.format("Modbus bad sequence answer #0=%x %x vs %x",buf[0],buf[1],counter));
    			
        	// An exception reply sets the top bit of the function code, so this check comes before
        	// the plain equality test.
        	if (((buf[7] & 0x80) != 0)) 
    			throw new Exception(String.format("Modbus exception #7=%x",buf[7]));

		if ((buf[7] != fc)) 
    			throw new Exception(String.format("Modbus bad fc answer #7=%x vs %x",buf[7],fc));

    		byte[] ret=new byte[nb-8];
		
		for(int i=8;i<nb;i++)
			ret[i-8]=buf[i];		
		return ret;
    	}

/**utilità..*/
private void dump(String lab,byte[] bt,int l)	
{
	String f1=""; String f2="";
	for(int i=0;i<l;i++)
	{	f1+=String.format(" %2d ",i);
		f2+=String.format("x%02x ",bt[i]);
	}
	log.info(String.format("%s:\n| %s |\n| %s |",lab,f1,f2));
	return;
} 
}
