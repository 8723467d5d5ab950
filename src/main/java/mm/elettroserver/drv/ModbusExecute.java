/*
 * Drives external processes instead of hardware by comparing each output register write bit by bit
 * with the previous value. For each bit whose port has a relay on this controller, a rising bit
 * launches the command configured for that port. A falling bit destroys the process launched for
 * that relay, which is tracked per instance by relay id.
 */
package mm.elettroserver.drv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.uty.Cfg;

/**
* eseguitore di processi esterni
<br>
<br>per selezionare quale processo (esterno) eseguire viene usata la properties
<br>elettroserver.opzrec.execute.Do[port].cmd
*/
public class ModbusExecute extends ModbusInterface 
{
    private static Logger log=Logger.getLogger(ModbusExecute.class.getName());
	
	/**
	 * Last register value written to this controller; a bit whose command failed keeps its old value.
	 */
	private int reg_value=0;
        private String ctrladdress=null;
	private HashMap<Integer,ElettroRelay> all_rele_map=null;//lista globale
	private static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
	private HashMap<Integer,Process> all_process_map=null;//lista di quelli lanciati

	protected ModbusExecute(){}
    	public ModbusExecute(String controller,HashMap<Integer,ElettroRelay>all_rele_map) throws Exception
    	{	log.info("ModbusExecute "+controller);
		this.ctrladdress=controller;
		this.all_rele_map=all_rele_map;
		all_process_map=new HashMap<Integer,Process>();
    	}
	@Override public int getOutputRegister() throws Exception 
	{	log.fine("ModbusExecute getOutputRegister");
		return reg_value;
    	}
	@Override public void setOutputRegister(int new_value, HashMap<Integer,Integer>mapprenota) throws Exception 
	{
		log.fine("ModbusExecute setOutputRegister new_value="+new_value);
	
		int old_value=reg_value;
		for(int i=0;i<16;i++)
		{	ElettroRelay elrel_match=first_relay_match(i);
			if(elrel_match==null)continue;
		
			// The relay's port matched i, so for port 3 the bit is 8; the bit turning 0→1 means
			// launch, 1→0 means stop, and an unchanged bit does neither.
			int my_bit=(1<<elrel_match.prelay_relay_port);//valore del bit

			log.fine("my_bit="+my_bit);
			boolean is_accendi=((old_value&my_bit)==0)&&((new_value&my_bit)>0);
			boolean is_spegni=((old_value&my_bit)>0)&&((new_value&my_bit)==0);
			log.fine("is_accendi="+is_accendi);
			log.fine("is_spegni="+is_spegni);
			try
			{
			String sdoi_cmd=null;
			
			sdoi_cmd=Cfg.singleton().getProperty("elettroserver.opzrec.execute.Do"+i+".cmd");
			// A missing or empty property skips only this port, since continue inside the try moves
			// on to the next bit.
			if(sdoi_cmd==null||"".equals(sdoi_cmd))
			{	log.warning("bad cmd properites=elettroserver.opzrec.execute.Do"+i+".cmd");
				continue;
			}
			if(is_accendi)
			{	sdoi_cmd=completa_variabili_graffe(sdoi_cmd,elrel_match,mapprenota);
				List<String> substrings = new ArrayList<String>();
	        			// Splits on whitespace while keeping double-quoted text whole: run.sh "a
	        			// b" c yields run.sh, "a b" and c, and the quotes are stripped below
	        			// before exec.
	        			Matcher regex = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(sdoi_cmd);
        				while (regex.find())
	        		substrings.add(regex.group(1));
				log.info("execute "+substrings);
				String[] my_array = new String[substrings.size()];

				for(int idx=0;idx<substrings.size();idx++)
    				{
					String w=substrings.get(idx);
					w=w.replaceAll("^\"|\"$", "");
					my_array[idx]=w;
				}
				Process p=Runtime.getRuntime().exec(my_array);
				all_process_map.put(elrel_match.prelay_id,p);//associo al relay
				log.info("put process="+p);
			}
			if(is_spegni)
			{
				Process p=all_process_map.get(elrel_match.prelay_id);
				log.info("retrieve process="+p);
				if(p!=null)
				{	all_process_map.remove(elrel_match.prelay_id);
					p.destroy();
				}
			}
			}catch(Exception f)
			{	log.severe("setOutputRegister failure "+f);
				// Rethrowing skips the register update at the end: the bits already handled keep
				// their new value, the others the old one, and the next call compares against them.
				throw f;
			}
			reg_value=(reg_value&~my_bit)|(new_value&my_bit);
		}
		reg_value=new_value;	
	}
	/**
	 * Writing 0 makes every set bit fall and destroys its process; the null map is never read
	 * because placeholder substitution runs only on rising bits.
	 */
	@Override public void close() throws Exception 
	{setOutputRegister(0,null);
	}
	
	/**cerco il primo relay del plc in questione con matching del relay_row_port*/
	private ElettroRelay first_relay_match(int relay_port)
	{	ElettroRelay first_match=null;
		// Returns the first relay of this controller on the given port, or null when there is
		// none, which makes the caller skip that bit.
		for(Integer pos:all_rele_map.keySet())
		{	ElettroRelay ra=all_rele_map.get(pos);
			if(ra.pe_plc_ipaddr.equals(ctrladdress)&&ra.prelay_relay_port==relay_port)
			{	first_match=ra;
				break;
			}
		}
		return first_match;
	}
	
	/**rimpiazzare nella stringa {cmd.relayid} {cmd.tstamp} {cmd.prenotaid}*/
	private String completa_variabili_graffe(String inp, ElettroRelay elrel_match, HashMap<Integer,Integer>mapprenota)throws Exception
	{	String ret=inp;
		log.fine("completa_variabili_graffe in cmd="+ret);
		if(ret.indexOf("{cmd.tstamp}")!=-1)//tstamp cmd
		{
			ret=ret.replaceAll("\\{cmd.tstamp\\}",""+sdf.format(new Date()));
		}
		if(ret.indexOf("{cmd.relayid}")!=-1)//relayid cmd
				ret=ret.replaceAll("\\{cmd.relayid\\}",""+elrel_match.prelay_id);
		if(ret.indexOf("{cmd.prenotaid}")!=-1)//prenotaid cmd
		{
			// Only launched commands are filled in; with relay 7 absent from the map,
			// {cmd.prenotaid} becomes man, and {cmd.tstamp} becomes the current time as
			// yyyyMMdd_HHmmss.
			String str_prenota_id="man";
			if(mapprenota.containsKey(elrel_match.prelay_id))
				str_prenota_id=""+mapprenota.get(elrel_match.prelay_id);
			ret=ret.replaceAll("\\{cmd.prenotaid\\}",""+str_prenota_id);
		}
		log.fine("completa_variabili_graffe out cmd="+ret);
		return ret;
	}
	
}
