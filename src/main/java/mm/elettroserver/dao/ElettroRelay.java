/*
 * Describes one relay and the controller that drives it, built from a JSON object.
 * loadRele_by_json keeps only relays in an active state and gathers per-entry failures in a
 * caller-supplied error list instead of aborting. completa_i_rele_con_ipaddr_ifn then fills in
 * missing controller addresses from a network discovery, whose result is cached in a static map
 * shared by every call. get_er_condiz_json_map parses the condition JSON lazily and keeps the
 * result per instance, and rele_ultimo_prelay_mepoch_nel_db reports the highest prelay_mepoch in a
 * loaded map.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.net.CieH10;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElettroRelay {
	private static Logger log = Logger.getLogger(ElettroRelay.class.getName());

	/**
	 * Relay states; loadRele_by_json keeps the first four and drops ELETTROSTATE_ALWAYSOFF.
	 */
	public static final int ELETTROSTATE_ONBOOK = 30;
	public static final int ELETTROSTATE_IMPULSIVE = 35;
	public static final int ELETTROSTATE_ONDISP = 40;
	public static final int ELETTROSTATE_ALWAYSON = 50;
	public static final int ELETTROSTATE_ALWAYSOFF = 70;

	public static final int ELETTROWHEN_NO = 0;
	public static final int ELETTROWHEN_BEFOREBEGIN = 10;
	public static final int ELETTROWHEN_AFTERBEGIN = 20;
	public static final int ELETTROWHEN_BEFOREND = 50;
	public static final int ELETTROWHEN_AFTEREND = 60;

	public int  prelay_id;
	public int  prelay_stus;
	public String  prelay_desc;
	public int er_availfrom;
	public int er_availto;
	public int prelay_avail_dow;
	public int er_ondelay;
	public String  er_ongenere;
	public int er_onwhen;
	public int er_ondiff;
	public int er_offwhen;
	public int er_offdiff;
	public int er_impulse_secs;
	public int prelay_anticipa_secs;
	public int prelay_posticipa_secs;
	public String pe_plc_nome;
	public String pe_plc_ipaddr;
	public String pe_plc_macaddr;
	public int er_plc_input_01;
	public int prelay_relay_port;
	public String  er_condiz_json;
	public int prelay_mepoch;

	/**
	 * prelay_id, prelay_desc, prelay_stus, prelay_avail_dow, the four on/off when/diff fields,
	 * er_ondelay and prelay_mepoch are required and throw if missing; every other field defaults
	 * to 0 or "".
	 */
	public ElettroRelay(JSONObject aObj) throws Exception {
		prelay_id = aObj.getInt("prelay_id");
		log.fine("load ElettroRelay prelay_id=" + prelay_id);
		prelay_desc = aObj.getString("prelay_desc");
		prelay_stus = aObj.getInt("prelay_stus");
		er_availfrom = aObj.optInt("er_availfrom");
		er_availto = aObj.optInt("er_availto");
		prelay_avail_dow = aObj.getInt("prelay_avail_dow");
		er_ondelay = aObj.getInt("er_ondelay");
		er_onwhen = aObj.getInt("er_onwhen");
		er_ondiff = aObj.getInt("er_ondiff");
		er_offwhen = aObj.getInt("er_offwhen");
		er_offdiff = aObj.getInt("er_offdiff");
		er_impulse_secs = aObj.optInt("er_impulse_secs");
		prelay_anticipa_secs = aObj.optInt("prelay_anticipa_secs");
		prelay_posticipa_secs = aObj.optInt("prelay_posticipa_secs");
		pe_plc_nome = aObj.optString("pe_plc_nome");
		pe_plc_ipaddr = aObj.optString("pe_plc_ipaddr");
		pe_plc_macaddr = aObj.optString("pe_plc_macaddr");
		er_plc_input_01 = aObj.optInt("er_plc_input_01", 0);
		prelay_relay_port = aObj.optInt("prelay_relay_port");
		er_ongenere = aObj.optString("er_ongenere");
		er_condiz_json = aObj.optString("er_condiz_json");
		prelay_mepoch = aObj.getInt("prelay_mepoch");
	}

	/**
	 * An empty or null value on either side matches anything; otherwise the strings must be
	 * exactly equal, so "M" against "F" is false and "M" against "" is true.
	 */
	public boolean match_er_ongenere (String priori_genere) {
		if (er_ongenere == null
		 || er_ongenere.equals("")) {
			return true;
		}
		if (priori_genere == null
		 || priori_genere.equals("")) {
			return true;
		}
		if (er_ongenere.equals(priori_genere)) {
			return true;
		}
		return false;
	}

	/**
	 * get_er_condiz_json_map
	 * mappa erc_rele_fk -> erc_rele_01 letta da er_condiz_json, calcolata una sola volta
	 */
	public Map<Integer, Integer> get_er_condiz_json_map() {
		// The map is built once per instance, so later changes to er_condiz_json are not seen.
		if (condiz_map != null) {
			return condiz_map;
		}
		// valorizza la struttura
		condiz_map = new HashMap<Integer, Integer>();
		// Empty input or "[]" returns the empty map without parsing or logging.
		if (er_condiz_json == null || er_condiz_json.equals("") || er_condiz_json.equals("[]")) {
			return condiz_map;
		}
		log.info("get_er_condiz_json_map er_condiz_json=" + er_condiz_json);
		try {
			JSONArray jarr = new JSONArray(er_condiz_json);
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jo = jarr.getJSONObject(i);
				int erc_rele_fk = jo.getInt("erc_rele_fk");
				int erc_rele_01 = jo.getInt("erc_rele_01");
				// A repeated erc_rele_fk keeps the last value read.
				condiz_map.put(erc_rele_fk, erc_rele_01);
			}
		} catch (Exception ee) {
			String msg = "Errore di json parse " + ee + " er_condiz_json=" + er_condiz_json;
			log.log(Level.WARNING, msg, ee);
		}
		return condiz_map;
	}
	private Map<Integer, Integer> condiz_map = null;


	/**
	 * rele_ultimo_prelay_mepoch_nel_db
	 * determina il massimo mepoch presente nei ElettroRelay
	 * @param ma_rele
	 */
	public static int rele_ultimo_prelay_mepoch_nel_db(HashMap<Integer, ElettroRelay> ma_rele) {
		// Starts at 0, so an empty map returns 0; mepochs {100, 250, 180} return 250.
		int max_mepoch = 0;
		for (Integer prelay_id : ma_rele.keySet()) {
			ElettroRelay locre = ma_rele.get(prelay_id);
			if (max_mepoch == 0 || max_mepoch < locre.prelay_mepoch) {
				max_mepoch = locre.prelay_mepoch;
			}
		}
		return max_mepoch;
	}

	/**
	 * loadRele_by_json
	 * carica solo i rele con prelay_stus in [30,35,40,50] e aggiunge gli errori alla lista
	 * @param jsonArr
	 * @throws Exception
	 */
	public static HashMap<Integer, ElettroRelay> loadRele_by_json(JSONArray jsonArr, List<String> errorlist) throws Exception {
		// An entry that fails to build is logged, added to errorlist and skipped, while the others
		// still load.
		HashMap<Integer, ElettroRelay> rmap = new HashMap<Integer, ElettroRelay>();
		for (int i1 = 0; i1 < jsonArr.length(); ++i1) {
			try {
				JSONObject pjo = jsonArr.getJSONObject(i1);
				ElettroRelay pobj = new ElettroRelay(pjo);
				// Any state not listed here, such as 70, is dropped without an error entry.
				if (pobj.prelay_stus == ELETTROSTATE_ONBOOK
				 || pobj.prelay_stus == ELETTROSTATE_IMPULSIVE
				 || pobj.prelay_stus == ELETTROSTATE_ONDISP
				 || pobj.prelay_stus == ELETTROSTATE_ALWAYSON) {
					rmap.put(pobj.prelay_id, pobj);
				}
			} catch (Exception ee) {
				String msg = "Errore " + ee + " " + jsonArr.opt(i1);
				errorlist.add(msg);
				log.log(Level.WARNING, msg, ee);
			}
		}
		return rmap;
	}

	/**
	 * completa_i_rele_con_ipaddr_ifn
	 * completa i dati di ip dei rele che hanno solo il mac tramite discovery;
	 * use_discovery a true azzera la cache della discovery
	 * @param ma_rele
	 * @param errorlist
	 * @return true=tutto ok false=ci sono stati problemi nella completamento
	 */
	public static boolean completa_i_rele_con_ipaddr_ifn(HashMap<Integer, ElettroRelay> ma_rele, boolean use_discovery,
			List<String> errorlist) throws Exception {
		// /////////////////////////////////////
		// completa i dati IP
		boolean rval = true;
		// true forces a fresh discovery; false reuses the table left by an earlier successful
		// call.
		if (use_discovery) {
			// inizializza la lista di discovery
			macmap_cache = null;
		}
		for (Integer rlkey : ma_rele.keySet()) {
			ElettroRelay locre = ma_rele.get(rlkey);
			// Only relays with a MAC and no IP are completed; relays that already have an IP, or
			// have neither, are left alone.
			if ((locre.pe_plc_ipaddr == null || locre.pe_plc_ipaddr.equals(""))
					&& (locre.pe_plc_macaddr != null && !locre.pe_plc_macaddr.equals(""))) {
				// mac fornito, completa la discovery
				if (macmap_cache == null) {
					// Discovery runs lazily, at most once per call, and only when some relay needs
					// it.
					macmap_cache = CieH10.discovery_cie_h10();
					log.info("completa_i_rele_con_ipaddr_ifn discovery_cie_h10: " + macmap_cache);
				}
				// The MAC is looked up as an exact string key, so its text must match the
				// discovery keys character for character.
				String plciph = macmap_cache.get(locre.pe_plc_macaddr);
				if (plciph == null || plciph.equals("")) {
					String msg = "Errore: il controller #" + rlkey + " mac " + locre.pe_plc_macaddr
							+ " e' scollegato dalla rete";
					errorlist.add(msg);
					rval = false;
					log.warning(msg);
				} else {
					// The relay in the caller's map is updated in place; a discovered host X
					// becomes "X:502/1".
					locre.pe_plc_ipaddr = String.format("%s:502/1", plciph);
				}
			}
		}
		// The whole discovery table, even one cached from an earlier call, is appended to
		// errorlist as informational lines after a successful lookup as well.
		if (macmap_cache != null) {
			for (String mac : macmap_cache.keySet()) {
				errorlist.add("MAC " + mac + " - " + macmap_cache.get(mac));
			}
		}
		if (! rval) {
			// After any failure the cache is cleared so the next call rediscovers instead of
			// reusing a table that missed a controller.
			macmap_cache = null;
		}
		return rval;
	}
	/** cache della discovery */
	private static Map<String, String>  macmap_cache = null;

}
