/*
 * Builds a booking from JSON: the start date and the start time are merged into prbegin, and prend
 * is prbegin plus pren_minuti. For each option whose mode is LURIMODE_TIMED, its time windows JSON
 * is turned by calcola_atempo into begin/end calendars on the booking day. loadPrenota_by_json
 * builds a map keyed by idprenota and collects per-entry failures in the caller's error list.
 */
package mm.elettroserver.dao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.net.JsonIf;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Prenota {
	private static Logger log = Logger.getLogger(Prenota.class.getName());

	public static final int PRESTATE_PENDING = 5;
	public static final int PRESTATE_ON = 10;

	/**
	 * Only LURIMODE_TIMED changes how a booking is loaded, since it triggers calcola_atempo.
	 */
	public static final int LURIMODE_OFF = 0;
	public static final int LURIMODE_ON = 1;
	public static final int LURIMODE_MUST = 2;
	public static final int LURIMODE_TIMED = 3;

	public int  idprenota;
	public int  pren_invariante_id;
	public int  pren_campo_fk;
	public String  pren_genere;
	public int pren_luce_luri;
	public int pren_risc_luri;
	public int pren_opz3_luri;
	public int pren_opz4_luri;
	public int pren_opz5_luri;
	public int pren_opzrec_luri;
	public Calendar prbegin;
	public Calendar prend;

	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Parallel lists: begin_list[i] and end_list[i] form one window.
	 */
	public final class OptCalendar {
		public  ArrayList<Calendar> begin_list = new ArrayList<Calendar>();
		public  ArrayList<Calendar> end_list = new ArrayList<Calendar>();
	}
	// orari specifici di accensione, valorizzati solo con LURIMODE_TIMED
	public OptCalendar optcal_luce = null;
	public OptCalendar optcal_risc = null;
	public OptCalendar optcal_opz3 = null;
	public OptCalendar optcal_opz4 = null;
	public OptCalendar optcal_opz5 = null;
	public OptCalendar optcal_opzrec = null;

	/**
	 * at_beg is seconds after midnight and at_for a duration in seconds: at_beg 30600 gives
	 * 30600/3600 = 8 h, 30600%3600 = 1800 s, that is 30 min 0 s, so 08:30:00 on the booking date,
	 * and at_for 5400 ends it at 10:00:00. Empty input or any parse error returns null, and the
	 * error drops windows already parsed.
	 */
	private OptCalendar calcola_atempo (String atempo_json_str, Calendar prbeg) {
		try {
			if (atempo_json_str == null || atempo_json_str.equals("")) {
				return null;
			}
			JSONArray jsone = new JSONArray(atempo_json_str);
			OptCalendar rval = new OptCalendar();
			for (int i = 0; i < jsone.length(); i++) {
				JSONObject jo = jsone.getJSONObject(i);
				log.fine("a tempo at1=" + jo);
				int at_beg = jo.getInt("at_beg");
				int at_for = jo.getInt("at_for");
				// Cloning keeps prbegin unchanged; only the date comes from it, because hour,
				// minute and second are overwritten.
				Calendar cal_beg = (Calendar) prbeg.clone();
				cal_beg.set(Calendar.HOUR_OF_DAY, (at_beg/60/60));
				int at_sec_in_hour = at_beg % (60 * 60);
				cal_beg.set(Calendar.MINUTE, at_sec_in_hour/60);
				cal_beg.set(Calendar.SECOND, at_sec_in_hour%60);
				Calendar cal_end = (Calendar) cal_beg.clone();
				// add rolls past midnight, so at_beg 82800 (23:00) with at_for 7200 ends at 01:00
				// the next day.
				cal_end.add(Calendar.SECOND, at_for);
				rval.begin_list.add(cal_beg);
				rval.end_list.add(cal_end);
				log.fine("a tempo cal_beg=" + sdf.format(cal_beg.getTime()) + " cal_end=" + sdf.format(cal_end.getTime()));
			}
			return rval;
		} catch (Exception ee) {
			String msg = "Errore di json parse " + ee + " atempo_json_str=" + atempo_json_str;
			log.log(Level.WARNING, msg, ee);
		}
		return null;
	}

	public Prenota(JSONObject aObj) throws Exception {
		idprenota = aObj.getInt("idprenota");
		log.fine("load Prenota idprenota=" + idprenota);
		pren_invariante_id = aObj.optInt("pren_invariante_id");
		// A missing, zero or negative pren_invariante_id falls back to idprenota.
		if (pren_invariante_id <= 0) {
			pren_invariante_id = idprenota;
		}
		pren_campo_fk = aObj.getInt("pren_campo_fk");
		Calendar cal_ora_inizio = JsonIf.convert_pgtime(aObj.getString("pren_ora_inizio"));
		prbegin = JsonIf.convert_pgdate(aObj.getString("pren_data_inizio"));

		// Only hour, minute and second are copied from the parsed time onto the parsed date.
		prbegin.set(Calendar.HOUR_OF_DAY, cal_ora_inizio.get(Calendar.HOUR_OF_DAY));
		prbegin.set(Calendar.MINUTE, cal_ora_inizio.get(Calendar.MINUTE));
		prbegin.set(Calendar.SECOND, cal_ora_inizio.get(Calendar.SECOND));

		// prend is derived after the start time is set, so a begin of 18:00 with pren_minuti 90
		// gives 19:30.
		prend  = (Calendar) prbegin.clone();
		prend.add(Calendar.MINUTE, aObj.getInt("pren_minuti"));
		pren_genere = aObj.optString("pren_genere");

		pren_luce_luri = aObj.optInt("pren_luce_luri");
		if (pren_luce_luri == LURIMODE_TIMED) {
			// When the mode is TIMED but the JSON is empty or bad, optcal_luce stays null; the
			// other options below follow the same pattern.
			optcal_luce = calcola_atempo(aObj.optString("pren_luce_atempo_json"), prbegin);
		}
		pren_risc_luri = aObj.optInt("pren_risc_luri");
		if (pren_risc_luri == LURIMODE_TIMED) {
			optcal_risc = calcola_atempo(aObj.optString("pren_risc_atempo_json"), prbegin);
		}
		pren_opz3_luri = aObj.optInt("pren_opz3_luri");
		if (pren_opz3_luri == LURIMODE_TIMED) {
			optcal_opz3 = calcola_atempo(aObj.optString("pren_opz3_atempo_json"), prbegin);
		}
		pren_opz4_luri = aObj.optInt("pren_opz4_luri");
		if (pren_opz4_luri == LURIMODE_TIMED) {
			optcal_opz4 = calcola_atempo(aObj.optString("pren_opz4_atempo_json"), prbegin);
		}
		pren_opz5_luri = aObj.optInt("pren_opz5_luri");
		if (pren_opz5_luri == LURIMODE_TIMED) {
			optcal_opz5 = calcola_atempo(aObj.optString("pren_opz5_atempo_json"), prbegin);
		}
		pren_opzrec_luri = aObj.optInt("pren_opzrec_luri");
		if (pren_opzrec_luri == LURIMODE_TIMED) {
			optcal_opzrec = calcola_atempo(aObj.optString("pren_opzrec_atempo_json"), prbegin);
		}
	}

	/**
	 * A failing entry is logged, added to errorlist and skipped; a repeated idprenota keeps the
	 * last one read.
	 */
	public static HashMap<Integer, Prenota> loadPrenota_by_json(JSONArray jsonArr, List<String> errorlist) throws Exception {
		HashMap<Integer, Prenota> rmap = new HashMap<Integer, Prenota>();
		for (int i1 = 0; i1 < jsonArr.length(); ++i1) {
			try {
				JSONObject pjo = jsonArr.getJSONObject(i1);
				Prenota pobj = new Prenota(pjo);
				rmap.put(pobj.idprenota, pobj);
			} catch (Exception ee) {
				String msg = "Errore " + ee + " " + jsonArr.opt(i1);
				errorlist.add(msg);
				log.log(Level.WARNING, msg, ee);
			}
		}
		return rmap;
	}

}
