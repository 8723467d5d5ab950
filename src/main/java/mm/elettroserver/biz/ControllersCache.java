/*
 * Keeps one open ModbusInterface per distinct PLC address found among the relays and reuses it
 * across loops. The whole map is rebuilt only when the relays' prelay mepoch grows past the cached
 * one or when an earlier step marked the cache dirty. The register calls look up a controller by
 * address; on any I/O failure they set the dirty flag and rethrow, so the next
 * aggancia_i_controller_ifn call closes every connection and reconnects.
 */
package mm.elettroserver.biz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.drv.ModbusInterface;

public final class ControllersCache {
	
	private static Logger log = Logger.getLogger(ControllersCache.class.getName());

	// -------------------------------------
	
	private static final boolean DUMP_STRUCT = true;
	
	// ---------------- start up ---------------------
	
	public static ControllersCache instance() {
		if (controllersCache == null) {
			controllersCache = new ControllersCache();
		}
		return controllersCache;
	}
	
	private static ControllersCache controllersCache = null;

	// --------------------------------------------
	// ---------- find controllers ---------------
	// --------------------------------------------

	// ip_pc.cache
	private int my_prelay_mepoch = 0;
	
	/**
	 * Null until the first build. Keys are PLC addresses, and an address whose connection failed
	 * is absent.
	 */
	private Map<String,ModbusInterface> ip_plc_map = null;
	
	/**
	 * Set by a failed address completion, connection or register call. It forces a full rebuild on
	 * the next aggancia call even if the mepoch is unchanged.
	 */
	private boolean is_dirty_cache = false;
	
	/**
	 * Returns true only when the map is current and every controller was reached. False means some
	 * address could not be used and a retry is due on the next loop.
	 */
	public boolean aggancia_i_controller_ifn(HashMap<Integer,ElettroRelay> relays, List<String> esrv_stus_arr) throws Exception {

		if (!ElettroRelay.completa_i_rele_con_ipaddr_ifn(relays, is_dirty_cache, esrv_stus_arr)) {
			// When the relay addresses could not be completed, the map is rebuilt from the relays
			// as they are. The mepoch is left untouched, so a later success still compares against
			// the old value.
			is_dirty_cache = true; // sono rimasti gli stessi di prima! (error aggancia)
		} else {
		
			// For example, cached 120 with database 120 keeps the map, database 121 triggers a
			// rebuild, and a cached 0 always rebuilds.
			int rele_ultimo_prelay_mepoch_nel_db = ElettroRelay.rele_ultimo_prelay_mepoch_nel_db(relays);
					
			// OPT: se struttura uguale esco
			if  (!is_dirty_cache &&
				 ip_plc_map != null &&
				 my_prelay_mepoch	> 0 &&
				 my_prelay_mepoch >= rele_ultimo_prelay_mepoch_nel_db) {
				
				log.fine("aggancia_i_controller_ifn not necessary");
				
				return true; // OK
			}
			
			my_prelay_mepoch = rele_ultimo_prelay_mepoch_nel_db;
			is_dirty_cache = false;
		}
		
		// -----------------------------------
		// -----------------------------------
		// -----------------------------------
		
		reset_controller_and_cache_ifn();
				
		// --------------------------------------------
		// --------------------------------------------
		
		ip_plc_map = new HashMap<String,ModbusInterface>();
		
		// Tracks addresses already tried, so relays sharing one PLC open a single connection and a
		// failing address is attempted only once per build.
		ArrayList<String> gia_analizzati = new ArrayList<String>();
		
		for (Integer rele_id : relays.keySet()) {
			
			ElettroRelay rele = relays.get(rele_id);
			
			if (rele.pe_plc_ipaddr != null && 
				!rele.pe_plc_ipaddr.equals("") &&
				gia_analizzati.indexOf(rele.pe_plc_ipaddr) == -1) {

				try {
					ip_plc_map.put(rele.pe_plc_ipaddr, ModbusInterface.new_plc(rele.pe_plc_ipaddr, relays));
					
				} catch (Exception e) {
					log.severe("aggancia_i_controller_ifn failure pe_plc_ipaddr=" + rele.pe_plc_ipaddr + " ** " + e);
					
					esrv_stus_arr.add(String.format("Impossibile contattare il controller %s\n", rele.pe_plc_ipaddr));
					
					is_dirty_cache = true;
				}
				
				gia_analizzati.add(rele.pe_plc_ipaddr);								
			}
		} // for rele
				
		return !is_dirty_cache;
	}
	
	/**
	 * Closes every connection in the old map. A close failure is logged and the remaining
	 * connections are still closed; the caller then replaces the map.
	 */
	private void reset_controller_and_cache_ifn() throws Exception {
		
		// clean delle VECCHIE connessioni
		
		if (ip_plc_map == null) {
			return;
		}

		for (String pe_plc_ipaddr : ip_plc_map.keySet()) {
			try {
				ip_plc_map.get(pe_plc_ipaddr).close();
			} catch (Exception e) {
				log.warning("no close pe_plc_ipaddr=" + pe_plc_ipaddr + " ex=" + e);
				// TODO: gestisci lo still_open
			}
		} // for rele		
	}
	
	
	
	/**
	 * Returns an empty set before the first build. Afterwards it returns the addresses that
	 * connected in the last build.
	 */
	public Set<String> allValid_pe_plc_ipaddr() {
		if (ip_plc_map == null) {
			return new HashSet<String>();
		}
		
		return ip_plc_map.keySet();
	}
	
	// =============== CALL ==================
	
	public int getDoBitmap(String ipaddr) throws Exception { // (probe)

		// Expects aggancia_i_controller_ifn to have built the map. An address missing from it,
		// such as one whose connection failed, raises an exception naming that address.
		ModbusInterface fnd = ip_plc_map.get(ipaddr);
					
		if (fnd == null) { // non trovato
			throw new Exception(String.format("Impossibile trovare il controller %s", ipaddr));

		} else {
			
		// --------------------------------------------------
			
			int do_bitmap = 0;
			try {
				do_bitmap = fnd.getOutputRegister();
			} catch (Exception e) {
				log.warning("no getOutputRegister ex=" + e);
					
				is_dirty_cache = true;
				
				throw e;
			}
			
			return do_bitmap;
		}
	}
	
	public void setDoBitmap(String ipaddr, int nuovo_do_bitmap, HashMap<Integer,Integer> mapprenota) throws Exception {
		
		ModbusInterface fnd = ip_plc_map.get(ipaddr);
		
		if (fnd == null) { // non trovato
			throw new Exception(String.format("Impossibile trovare il controller %s", ipaddr));
		} else {
		
		// --------------------------------------------------
			try {
				// mapprenota is passed unchanged to the controller together with the new output
				// bitmap.
				fnd.setOutputRegister(nuovo_do_bitmap, mapprenota);
				
			} catch (Exception e) {
				log.warning("no setRegister exc=" + e);

				is_dirty_cache = true;
				
				throw e;
			}
		}
	}
	
	public int getDiBitmap(String ipaddr) throws Exception {
		
		ModbusInterface fnd = ip_plc_map.get(ipaddr);
		
		if (fnd == null) { // non trovato
			throw new Exception(String.format("Impossibile trovare il controller %s", ipaddr));
		} else {
		
		// --------------------------------------------------
			
			int di_bitmap = 0;
			try {
				di_bitmap = fnd.getInputRegister();
				
			} catch (Exception e) {
				log.warning("no getInputRegister ex=" + e);
				
				is_dirty_cache = true;
				
				throw e;
			}
			
			return di_bitmap;
		}
	}

}
