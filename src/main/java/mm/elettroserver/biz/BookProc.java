/*
 * Drives one pass of a relay control loop: it reloads bookings, fields, relays, manual activations
 * and settings from the server as JSON, turns each booking into on/off time windows per relay,
 * decides which relays must be on right now, and writes the resulting output bitmaps to each
 * reachable controller. Data flows from load_jsondata_from_primo_ifn through
 * crea_tof_prenotazioni_campi, combina_tof_e_alwayson and addrele_accensioni_manuali to
 * accendi_spegni_i_rele_interuttore, and finally leggi_ingressi_plc collects input states. Every
 * time comparison in a pass uses the single instant calNow, and each step narrows calNextLoop to
 * the earliest future moment at which something must change. oneLoop must set those clocks before
 * the private helpers run. The loaded maps, the last fetch time, the staggered-activation deadline
 * and the per-output switch-off times persist between passes.
 */
package mm.elettroserver.biz;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.dao.Campo;
import mm.elettroserver.dao.ElettroCfg;
import mm.elettroserver.dao.ElettroMan;
import mm.elettroserver.dao.ElettroRelay;
import mm.elettroserver.dao.Prenota;
import mm.elettroserver.net.JsonIf;
import mm.elettroserver.uty.Cfg;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields carry over between oneLoop calls: loaded data stays in use when a fetch is
 * throttled or fails, and switch-off times and the staggered-activation deadline only take effect
 * if the same instance runs the next pass.
 */
public final class BookProc {

    private static Logger log = Logger.getLogger(BookProc.class.getName());
    /**
     * Only formats times for log and report lines; no parsing is done with it.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static final boolean DUMP_STRUCT = false;

    /**
     * Instant captured at the start of oneLoop; every on/off, window and wake-up comparison in the
     * pass uses this one value, so decisions stay consistent even if the pass takes a while.
     */
    private Calendar calNow = null;
    /**
     * Midnight of calNow's day, the base for the seconds-after-midnight availability windows and
     * for the day-of-week check.
     */
    private Calendar calTodayZero = null;
    /**
     * Earliest moment the next pass is needed: it starts at now plus cfg.loop.lifetime.secs, and
     * after that reset calcola_next_wakeup and calcola_next_wakeup_epoch only ever move it
     * earlier.
     */
    public Calendar calNextLoop = null;
    /**
     * Replaced on every real fetch; it is null when the response lacks "attendance_cfg_map",
     * because optJSONObject returns null for a missing key.
     */
    public JSONObject attendance_cfg_map = null;

    /**
     * out_resp_list collects human-readable report lines, and out_kv_map receives per-relay status
     * keys ("esrv_stus.rele_id-<id>.01" as "1" or "0", plus ".plc_input" values). bForceJsonGet
     * bypasses the fetch throttle. A fetch failure is not fatal: the previous data is reused and
     * the wake-up is pulled to the retry time. Any exception after that point is reported, logged
     * and rethrown, so the outputs may already have been partly written.
     */
    public void oneLoop(List<String> out_resp_list, HashMap<String, String> out_kv_map, boolean bForceJsonGet) throws Exception {
        log.fine("> oneLoop");
        //
        calNow = Calendar.getInstance();
        // clear() before set(year, month, day) zeroes hour, minute, second and millisecond, which
        // gives midnight of today.
        calTodayZero = (Calendar) calNow.clone();
        calTodayZero.clear();
        calTodayZero.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH),
                calNow.get(Calendar.DATE));
        // Provisional value; it is computed again right after the load below.
        calNextLoop = (Calendar) calNow.clone();
        calNextLoop.add(Calendar.SECOND, Cfg.singleton().intWebcfg("cfg.loop.lifetime.secs", 3600));

        boolean bServerDataFetchError = false;
        // A false return means the data was loaded but flagged as unreliable. An exception means
        // the previous relay, field, booking and manual maps stay in use, because they are swapped
        // only at the end of a complete load.
        try {
            // Rileggi i dati dal server
            bServerDataFetchError = !load_jsondata_from_primo_ifn(out_resp_list, calNow, bForceJsonGet);
        } catch (Exception ex) {
            bServerDataFetchError = true;
            log.log(Level.WARNING, "Impossibile contattare il server", ex);
            // The message goes into the report, and the pass continues with the data already held.
            out_resp_list.add("Impossibile contattare il server");
        }

        // Recomputed after the load because setWebcfg may have replaced the settings that supply
        // cfg.loop.lifetime.secs.
        calNextLoop = (Calendar) calNow.clone();
        calNextLoop.add(Calendar.SECOND, Cfg.singleton().intWebcfg("cfg.loop.lifetime.secs", 3600));

        // Retry moment, now plus cfg.loop.retry.secs (default 60). It is passed to
        // calcola_next_wakeup whenever a fetch, attachment or controller read/write fails; for
        // example, at 10:00:00 with the default, the next pass is due by 10:01:00.
        Calendar calRetry = (Calendar) calNow.clone();
        calRetry.add(Calendar.SECOND, Cfg.singleton().intWebcfg("cfg.loop.retry.secs", 60)); // Dove necessario ricontrolla tra n secondi

        // This only moves calNextLoop earlier, so with a lifetime of 3600 and a retry of 60, the
        // next pass comes after one minute instead of one hour.
        if (bServerDataFetchError) {
            calcola_next_wakeup(calRetry);
        }

        // The steps below depend on each other in this order: booking windows, selection of relays
        // on now, manual additions, controller attachment, output writing, and input reading.
        try {
            // Crea i Time-On-Off
            ArrayList<TimeOnOff> al_tof = new ArrayList<TimeOnOff>();
            // Uses the fields as they stand; when the fetch was throttled, these are maps from an
            // earlier pass, evaluated again against the new calNow.
            crea_tof_prenotazioni_campi(al_tof, allPrenota, allCampi, all_rele_map);
            // Combina al_tof con al_alwayson
            HashMap<Integer, Integer> hm_prelay_prenotaid = new HashMap<Integer, Integer>();
            // Both maps are filled by combina_tof_e_alwayson with the first booking id and
            // invariant id that keep each relay on. The invariant map goes on to setDoBitmap,
            // while the booking map only labels the report.
            HashMap<Integer, Integer> hm_prelay_invariante = new HashMap<Integer, Integer>();
            ArrayList<ElettroRelay> al_alwayson = combina_tof_e_alwayson(al_tof, all_rele_map, hm_prelay_prenotaid, hm_prelay_invariante);

            // Aggiungi anche i rele per gli accensioni manuali, con scadenza
            addrele_accensioni_manuali(al_alwayson, allElettroMan, all_rele_map);
            // Identifica i PLC e prova ad aggancaiarvisi
            if (!ControllersCache.instance().aggancia_i_controller_ifn(all_rele_map, out_resp_list)) {
                // When the controllers could not all be attached, a pass is requested at the retry
                // time; this pass still goes on with whatever controllers ControllersCache lists
                // as valid.
                calcola_next_wakeup(calRetry);
            }
            // Ora scrivi tutte le uscite 
            HashMap<Integer, String> out_rele_acceso_map_tmp = accendi_spegni_i_rele_interuttore(all_rele_map, al_alwayson, calRetry, hm_prelay_invariante);
            //
            out_resp_list.add(Cfg.ELETTROSERVER_VERSION);
            out_resp_list.add("Java " + System.getProperty("java.version"));
            out_resp_list.add("Interruttori accesi:");
            // Keys are the prelay_id of every selected relay on a controller listed as valid,
            // valued "On" or "Off". Relays whose controller is not listed never appear here, so
            // they get no status key.
            for (Integer curr_prelay_id : out_rele_acceso_map_tmp.keySet()) {
                // The relay comes from the same map the selection was built from, so the lookup
                // finds it.
                ElettroRelay curr_rele = all_rele_map.get(curr_prelay_id);
                String curr_prenota_id_for_log = "";
                // A booking id is shown only when a booking window switched the relay on; relays
                // selected without one get an empty label.
                if (hm_prelay_prenotaid.containsKey(curr_prelay_id)) {
                    curr_prenota_id_for_log = "p." + hm_prelay_prenotaid.get(curr_prelay_id);
                }
                //
                out_resp_list.add("- plc=" + curr_rele.pe_plc_nome + " #" + curr_rele.prelay_id + " " + curr_rele.prelay_desc + ": " + out_rele_acceso_map_tmp.get(curr_prelay_id) + " (" + curr_prenota_id_for_log + ")");
                // A selected relay can still be "Off" when it had to wait, for example for lamp
                // cooling or for staggered activation.
                if ("On".equals(out_rele_acceso_map_tmp.get(curr_prelay_id))) {
                    out_kv_map.put("esrv_stus.rele_id-" + curr_rele.prelay_id + ".01", "1");
                } else {
                    out_kv_map.put("esrv_stus.rele_id-" + curr_rele.prelay_id + ".01", "0");
                }
            }
            // By now every step that narrows calNextLoop has run, so the printed time is the final
            // wake-up of this pass.
            out_resp_list.add("Attesa fino a " + sdf.format(calNextLoop.getTime()));
            //
            // Raccogli gli stati degli Ingressi, se previsti
            leggi_ingressi_plc(out_kv_map);
            //
        } catch (Exception e) {
            // Reported and logged, then rethrown so the caller sees the failure; controller writes
            // already done in this pass are not undone.
            out_resp_list.add("Errore " + e);
            log.severe("exc=" + e);
            throw e;
        }

        log.fine("< oneLoop");
    }

    /**
     * Fetches and parses the server snapshot. It returns false when the server call reported
     * handled errors and true otherwise, including when the fetch is skipped. Unless forced or
     * first-time, a fetch only happens once at least cfg.loop.speedup.secs (default 15) have
     * passed since the last attempt. For example, with a last fetch at 10:00:00 and now 10:00:10,
     * it returns true at once and keeps the old data. Missing required keys make
     * getJSONObject/getJSONArray throw.
     */
    private boolean load_jsondata_from_primo_ifn(List<String> out_resp_list, Calendar calAttempt, boolean bForceJsonGet) throws Exception {
        boolean fReloadWokOk = true;
        // The attempt time is stored before the server call, so a failed fetch also delays the
        // next unforced try by the throttle interval; skipped passes do not move it.
        long prev_json_ms_tmp = calAttempt.getTimeInMillis();
        //
        if (bForceJsonGet || prev_json_ms == 0
                || prev_json_ms_tmp - prev_json_ms >= Cfg.singleton().intWebcfg("cfg.loop.speedup.secs", 15) * 1000) {
            // If more time then tot seconds, use json db
            prev_json_ms = prev_json_ms_tmp;
        } else {
            log.fine("fast refresh, no wget");
            return fReloadWokOk;
        }

        StringBuffer xerr_msg = new StringBuffer();
        // The call appends error text to xerr_msg when it handled problems. Non-empty text
        // still lets the data be used, but it goes into the report and the result is unreliable.
        JSONObject obj = JsonIf.prenotazioni_attive(xerr_msg);
        // Se sono stati gestiti degli errori non fidarti dei dati
        if (xerr_msg.length() > 0) {
            fReloadWokOk = false;
            out_resp_list.add(xerr_msg.toString());
        }

        log.fine("load elettrocfg");
        // Settings are applied at once through setWebcfg, before the other lists are parsed, so a
        // later parsing failure leaves the new settings in place alongside the old data maps.
        JSONObject elettrocfg_json_obj = obj.getJSONObject("elettrocfg_map");
        HashMap<String, String> elettrocfg_map = ElettroCfg.loadElettroCfg_by_json(elettrocfg_json_obj);
        // Reimposta la configurazione generale
        Cfg.singleton().setWebcfg(elettrocfg_map);

        log.fine("load all campi");
        JSONArray campi_list_json_arr = obj.getJSONArray("campi_list");
        HashMap<Integer, Campo> campi_map = Campo.loadCampi_by_json(campi_list_json_arr);
        //
        log.fine("load all prenota");
        JSONArray prenota_list_json_arr = obj.getJSONArray("prenota_list");
        // The booking and relay loaders also receive out_resp_list and can add their own report
        // lines.
        HashMap<Integer, Prenota> prenota_map = Prenota.loadPrenota_by_json(prenota_list_json_arr, out_resp_list);
        //
        log.fine("load all elettroman");
        JSONArray elettroman_list_json_arr = obj.getJSONArray("elettroman_list");
        HashMap<Integer, ElettroMan> elettroman_map = ElettroMan.loadElettroMan_by_json(elettroman_list_json_arr);
        //
        log.fine("load all rele");
        JSONArray elettroreles_json_arr = obj.getJSONArray("elettrorelays_list");
        HashMap<Integer, ElettroRelay> rele_map = ElettroRelay.loadRele_by_json(elettroreles_json_arr, out_resp_list);
        //
        attendance_cfg_map = obj.optJSONObject("attendance_cfg_map");
        // I dati vengono sostituiti solo dopo averli caricati tutti
        all_rele_map = rele_map;
        // The four maps are replaced together only after every list parsed, so a pass never mixes
        // old relays with new bookings.
        allCampi = campi_map;
        allPrenota = prenota_map;
        allElettroMan = elettroman_map;

        log.info("data loaded from server w_ok=" + fReloadWokOk);

        return fReloadWokOk;
    }
    /**
     * Millis of the last attempted fetch; 0 means none yet, which forces the first fetch.
     */
    private long prev_json_ms = 0;
    //
    private HashMap<Integer, ElettroRelay> all_rele_map = new HashMap<Integer, ElettroRelay>();
    /**
     * Current data, keyed by id. The maps start empty, so a pass before any successful load
     * selects no relays.
     */
    private HashMap<Integer, Campo> allCampi = new HashMap<Integer, Campo>();
    private HashMap<Integer, Prenota> allPrenota = new HashMap<Integer, Prenota>();
    private HashMap<Integer, ElettroMan> allElettroMan = new HashMap<Integer, ElettroMan>();

    /**
     * Tempi prenota.on-off verificano i tempi di preavviso e postgiro al momento della creazione Quindi non vanno mai
     * ritoccati in seguito. I risultati vengono aggiunti a al_tof_ArrayList
     *
     * @param al_tof_ArrayList
     */
    public void crea_tof_prenotazioni_campi(ArrayList<TimeOnOff> al_tof_ArrayList, HashMap<Integer, Prenota> allPrenota, HashMap<Integer, Campo> allCampi, HashMap<Integer, ElettroRelay> all_rele_map1) throws Exception {
        log.fine("get_orarie_secondo_prenotaz");
        //
        Iterator<Integer> prenota_it = allPrenota.keySet().iterator();

        // The parameters hide the fields of the same name; oneLoop passes the fields in. Windows
        // are appended to the caller's list and nothing is removed, so each pass starts from a
        // fresh list.
        while (prenota_it.hasNext()) {
            Integer curr_prenota_id = prenota_it.next();
            Prenota curr_pre_obj = allPrenota.get(curr_prenota_id);
            log.fine("working on idprenota=" + curr_pre_obj.idprenota);
            // Recupera il campo della prenotazione
            Campo curr_campo_obj = allCampi.get(curr_pre_obj.pren_campo_fk);
            // A booking whose field id is not in the map produces no windows at all.
            if (curr_campo_obj == null) {
                log.warning("codice del campo " + curr_pre_obj.pren_campo_fk + " non trovato");
                continue;
            }
            // Aggiungi tanti rele"on" quanti sono quelli del campo
            addrele_per_prenota_e_campo(al_tof_ArrayList, curr_pre_obj, curr_campo_obj, all_rele_map1);
        }
    }

    /**
     *
     * @param al_tof_ArrayList
     * @param curr_pre_obj
     * @param curr_campo_obj
     */
    public void addrele_per_prenota_e_campo(ArrayList<TimeOnOff> al_tof_ArrayList, Prenota curr_pre_obj, Campo curr_campo_obj, HashMap<Integer, ElettroRelay> all_rele_map1) throws Exception {
        // Each relay list of the field is a CSV of relay ids split by split_vlist. Every listed
        // relay that exists and whose match_er_ongenere accepts the booking's pren_genere gets
        // windows. The ON list is always processed. The light, heating, opz3, opz4, opz5 and
        // opzrec lists are processed only when their pren_*_luri value is non-zero. A value of 3
        // takes the times from the matching optcal_* schedule, while any other non-zero value uses
        // the booking's own begin and end. A relay listed in several lists gets several windows.
        log.fine("idprenota=" + curr_pre_obj.idprenota + " campo=" + curr_campo_obj.pcampo_name);
        ElettroRelay curr_rele_obj = null;
        //
        // ON Rele
        //
        int curr_rele_id_arr_int[] = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_pren_csv);
        // Ids that are not in the relay map are skipped with a warning, so a stale field list does
        // not stop the other relays.
        for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
            curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
            if (curr_rele_obj == null) {
                log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                continue;
            }
            // Controllo
            if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                // A relay whose genre filter rejects the booking gets no window from this list,
                // silently.
                continue;
            }
            // Ok
            // Combina il rele con la prenotazione, vale solo per il tempo ed  il giro
            add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
        }
        //
        // LUCE Rele
        //
        if (curr_pre_obj.pren_luce_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_luce_luri è 0 NON ACCENDERE GLI ON_LUCE
            // ON_LUCE Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_luce_csv);
            // Light relays: with luri 3, the windows come from optcal_luce, which can hold several
            // intervals; other non-zero values reuse the booking's times.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_luce_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_luce, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }
        //
        // RISC Rele
        //
        if (curr_pre_obj.pren_risc_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_risc_luri è 0 NON ACCENDERE GLI ON_RISC
            // ON_RISC Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_risc_csv);
            // Heating relays follow the same rule, with optcal_risc as the separate schedule.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_risc_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_risc, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }

        //
        // Optional3 Rele
        //
        if (curr_pre_obj.pren_opz3_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_opz3_luri è 0 NON ACCENDERE GLI ON_OPZ3
            // ON_OPZ3 Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_opz3_csv);
            // Third optional list, with optcal_opz3 as the separate schedule when luri is 3.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_opz3_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_opz3, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }

        //
        // Optional4 Rele
        //
        if (curr_pre_obj.pren_opz4_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_opz4_luri è 0 NON ACCENDERE GLI ON_OPZ4
            // ON_OPZ4 Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_opz4_csv);
            // Fourth optional list, with optcal_opz4 as the separate schedule when luri is 3.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_opz4_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_opz4, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }

        //
        // Optional5 Rele
        //
        if (curr_pre_obj.pren_opz5_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_opz5_luri è 0 NON ACCENDERE GLI ON_OPZ5
            // ON_OPZ5 Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_opz5_csv);
            // Fifth optional list, with optcal_opz5 as the separate schedule when luri is 3.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_opz5_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_opz5, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }

        //
        // OptionalRecord Rele
        //
        if (curr_pre_obj.pren_opzrec_luri != Prenota.LURIMODE_OFF) { // Se prenota.pren_opzrec_luri è 0 NON ACCENDERE GLI ON_OPZREC
            // ON_OPZREC Rele
            curr_rele_id_arr_int = curr_campo_obj.split_vlist(curr_campo_obj.pc_on_opzrec_csv);
            // Recording list, with optcal_opzrec as the separate schedule when luri is 3.
            for (int curr_curr_rele_id_arr_int_cnt = 0; curr_curr_rele_id_arr_int_cnt < curr_rele_id_arr_int.length; curr_curr_rele_id_arr_int_cnt++) {
                curr_rele_obj = all_rele_map1.get(curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt]);
                if (curr_rele_obj == null) {
                    log.warning("il rele " + curr_rele_id_arr_int[curr_curr_rele_id_arr_int_cnt] + " non esiste piu");
                    continue;
                }
                // Controllo
                if (curr_rele_obj.match_er_ongenere(curr_pre_obj.pren_genere) == false) {
                    continue;
                }
                // Ok
                if (curr_pre_obj.pren_opzrec_luri == Prenota.LURIMODE_TIMED) { // Conteggia il tempo esterno "on"
                    // Combina il rele con la prenotazione
                    add_tof_atempo_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj.optcal_opzrec, curr_pre_obj);
                } else { // Conteggia il tempo interno "on"
                    add_tof_ontime_by_prenota(al_tof_ArrayList, curr_rele_obj, curr_pre_obj);
                }
            }
        }
    }

    /**
     * Builds one window for a timed (30) or impulse (35) relay from the booking's prbegin and
     * prend; other statuses, and bookings without prbegin, add nothing. The on time is anchored by
     * er_onwhen, shifted by er_ondiff, and then moved earlier by prelay_anticipa_secs. Example:
     * prbegin 18:00, er_onwhen 10, er_ondiff 600 and anticipa 60 give an on time of 17:49.
     */
    private void add_tof_ontime_by_prenota(ArrayList<TimeOnOff> al_tof_ArrayList, ElettroRelay curr_rele_obj, Prenota curr_pre_obj) {
        // Solo rele a tempo (30) o ad impulso (35)
        if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK
                || curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_IMPULSIVE) {
            //
        } else {
            return;
        }
        //
        if (curr_pre_obj.prbegin == null) {
            return;
        }
        //
        TimeOnOff curr_tof = new TimeOnOff();
        curr_tof.rele = curr_rele_obj;
        // The booking and invariant ids travel with the window so that combina_tof_e_alwayson can
        // tell which booking holds the relay on.
        curr_tof.tof_prenota_id = curr_pre_obj.idprenota;
        curr_tof.tof_invariante_id = curr_pre_obj.pren_invariante_id;
        //
        // 10=prima inizio giro, 20=dopo inizio giro, 50=prima fine giro, 60=dopo fine giro
        if (curr_rele_obj.er_onwhen == ElettroRelay.ELETTROWHEN_BEFOREBEGIN) {
            // 10 and 20 anchor on prbegin, and 50 and 60 on prend. 10 and 50 subtract er_ondiff,
            // while 20 and 60 add it. Clones keep the booking's own calendars unchanged.
            curr_tof.tof_on = (Calendar) curr_pre_obj.prbegin.clone();
            curr_tof.tof_on.add(Calendar.SECOND, -curr_rele_obj.er_ondiff);
        } else if (curr_rele_obj.er_onwhen == ElettroRelay.ELETTROWHEN_AFTERBEGIN) {
            curr_tof.tof_on = (Calendar) curr_pre_obj.prbegin.clone();
            curr_tof.tof_on.add(Calendar.SECOND, curr_rele_obj.er_ondiff);
        } else if (curr_rele_obj.er_onwhen == ElettroRelay.ELETTROWHEN_BEFOREND) {
            curr_tof.tof_on = (Calendar) curr_pre_obj.prend.clone();
            curr_tof.tof_on.add(Calendar.SECOND, -curr_rele_obj.er_ondiff);
        } else if (curr_rele_obj.er_onwhen == ElettroRelay.ELETTROWHEN_AFTEREND) {
            curr_tof.tof_on = (Calendar) curr_pre_obj.prend.clone();
            curr_tof.tof_on.add(Calendar.SECOND, curr_rele_obj.er_ondiff);
        }
        //
        curr_tof.tof_on.add(Calendar.SECOND, -curr_rele_obj.prelay_anticipa_secs);
        //
        if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK) {
            // 10=prima inizio giro, 20=dopo inizio giro, 50=prima fine giro, 60=dopo fine giro
            if (curr_rele_obj.er_offwhen == ElettroRelay.ELETTROWHEN_BEFOREBEGIN) {
                // For timed relays, the off time uses the same anchors with er_offwhen and
                // er_offdiff, then adds prelay_posticipa_secs. For example, prend 19:00,
                // er_offwhen 60, er_offdiff 300 and posticipa 120 give an off time of 19:07.
                curr_tof.tof_off = (Calendar) curr_pre_obj.prbegin.clone();
                curr_tof.tof_off.add(Calendar.SECOND, -curr_rele_obj.er_offdiff);
            } else if (curr_rele_obj.er_offwhen == ElettroRelay.ELETTROWHEN_AFTERBEGIN) {
                curr_tof.tof_off = (Calendar) curr_pre_obj.prbegin.clone();
                curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.er_offdiff);
            } else if (curr_rele_obj.er_offwhen == ElettroRelay.ELETTROWHEN_BEFOREND) {
                curr_tof.tof_off = (Calendar) curr_pre_obj.prend.clone();
                curr_tof.tof_off.add(Calendar.SECOND, -curr_rele_obj.er_offdiff);
            } else if (curr_rele_obj.er_offwhen == ElettroRelay.ELETTROWHEN_AFTEREND) {
                curr_tof.tof_off = (Calendar) curr_pre_obj.prend.clone();
                curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.er_offdiff);
            }
            curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.prelay_posticipa_secs);
        } else { // Impulsi
            // Impulse relays stay on for er_impulse_secs from the already advanced on time; for
            // example, on at 17:49 with 5 seconds gives off at 17:49:05.
            curr_tof.tof_off = (Calendar) curr_tof.tof_on.clone();
            curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.er_impulse_secs);
        }
        // ------------------------------------------------------------------------------------------
        log.fine("=== idprenota=" + curr_pre_obj.idprenota + " prelay_id=" + curr_rele_obj.prelay_id + " on=" + sdf.format(curr_tof.tof_on.getTime()) + " off=" + sdf.format(curr_tof.tof_off.getTime()));
        // ------------------------------------------------------------------------------------------
        al_tof_ArrayList.add(curr_tof);
    }

    /**
     * Uses the same status filter as add_tof_ontime_by_prenota, but makes one window per interval
     * of the given schedule. begin_list and end_list are read at the same index, so they are
     * paired by position. A null schedule adds nothing. Timed relays run from begin minus
     * prelay_anticipa_secs to end plus prelay_posticipa_secs. Impulse relays use er_impulse_secs
     * from the advanced begin and ignore end_list.
     */
    private void add_tof_atempo_by_prenota(ArrayList<TimeOnOff> al_tof_ArrayList, ElettroRelay curr_rele_obj, Prenota.OptCalendar curr_opt_cal, Prenota curr_pre_obj) {
        // Solo rele a tempo (30) o ad impulso (35)
        if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK
                || curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_IMPULSIVE) {
            //
        } else {
            return;
        }
        //
        if (curr_opt_cal == null) {
            return;
        }
        //
        for (int idx = 0; idx < curr_opt_cal.begin_list.size(); idx++) {
            //
            TimeOnOff curr_tof = new TimeOnOff();
            curr_tof.rele = curr_rele_obj;
            curr_tof.tof_prenota_id = curr_pre_obj.idprenota;
            curr_tof.tof_invariante_id = curr_pre_obj.pren_invariante_id;
            //
            curr_tof.tof_on = (Calendar) curr_opt_cal.begin_list.get(idx).clone();
            curr_tof.tof_on.add(Calendar.SECOND, -curr_rele_obj.prelay_anticipa_secs);
            //
            if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ONBOOK) {
                curr_tof.tof_off = (Calendar) curr_opt_cal.end_list.get(idx).clone();
                curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.prelay_posticipa_secs);
            } else { // Impulsi
                curr_tof.tof_off = (Calendar) curr_tof.tof_on.clone();
                curr_tof.tof_off.add(Calendar.SECOND, curr_rele_obj.er_impulse_secs);
            }
            // ------------------------------------------------------------------------------------------
            log.fine("begin=" + sdf.format(curr_tof.tof_on.getTime()) + " end=" + sdf.format(curr_tof.tof_off.getTime()));
            // ------------------------------------------------------------------------------------------
            al_tof_ArrayList.add(curr_tof);
        }
    }

    /**
     * Adds relays switched on by hand for a range given in epoch seconds. An entry is active when
     * pem_epoch_from <= now < pem_epoch_to, and a pem_epoch_to of 0 means no end. Example: from
     * 1000, to 2000 and now 1500 adds the relay, while now 2000 does not.
     */
    private void addrele_accensioni_manuali(ArrayList<ElettroRelay> al_alwayson, HashMap<Integer, ElettroMan> em_all_map, HashMap<Integer, ElettroRelay> allRele_map) {
        // Ciclo tutti gli accessi manuali direttamente dalla tabella pelettro_man
        Iterator<Integer> manuali_it = em_all_map.keySet().iterator();
        while (manuali_it.hasNext()) {
            Integer pem_man_id = manuali_it.next();
            ElettroMan em_obj = em_all_map.get(pem_man_id);
            if (em_obj == null) {
                log.warning("ElettroMan null pem_man_id=" + pem_man_id);
                continue;
            }
            ElettroRelay curr_rele_obj = allRele_map.get(em_obj.pem_ider_fk);
            if (curr_rele_obj == null) {
                log.warning("ElettroRelay null em_obj.pem_ider_fk=" + em_obj.pem_ider_fk);
                continue;
            }
            // Identifica e riaggiorna il wakeup
            calcola_next_wakeup_epoch(em_obj.pem_epoch_from);
            // Both ends are registered before the activity test, so a future start, or the coming
            // end of an active entry, narrows calNextLoop; an end of 0 is ignored there.
            calcola_next_wakeup_epoch(em_obj.pem_epoch_to);
            //
            if (calNow.getTimeInMillis() / 1000 >= em_obj.pem_epoch_from && (em_obj.pem_epoch_to == 0 || calNow.getTimeInMillis() / 1000 < em_obj.pem_epoch_to)) {
                // Ok, questa combinazione va considerata
            } else {
                continue;
            }
            //
            log.info("addrele_accensioni_manuali er_obj=" + curr_rele_obj.prelay_desc);
            // Prevents a second copy when the relay is already selected, for example by a booking
            // window or another manual entry; contains relies on ElettroRelay equality.
            if (al_alwayson.contains(curr_rele_obj)) { // Ogni ogggetto puà comparire solo una volta
                continue;
            }
            al_alwayson.add(curr_rele_obj);
        }
    }

    /**
     * Picks the relays that must be on at calNow from the full relay map. Status 70 is skipped,
     * and status 50 is always on with no day or hour check. Status 40 follows only its daily
     * window. Any other status is on only while one of its booking windows covers now and, if the
     * relay has a daily window, that window covers now too. Since windows are made only for 30 and
     * 35, other statuses are never selected here. Window edges in the future narrow calNextLoop
     * along the way.
     */
    private ArrayList<ElettroRelay> combina_tof_e_alwayson(ArrayList<TimeOnOff> al_tof, HashMap<Integer, ElettroRelay> all_rele_map, HashMap<Integer, Integer> hm_prelay_prenotaid, HashMap<Integer, Integer> hm_prelay_invariante) {
        // Questo metodo prende all_rele_map quindi tutti i rele anche se spenti e filtra i rele ammessi in base alla data ed all'orario
        ArrayList<ElettroRelay> al_end = new ArrayList<ElettroRelay>();
        // Ciclo i rele
        Iterator<Integer> rele_it = all_rele_map.keySet().iterator();
        while (rele_it.hasNext()) {
            Integer curr_prelay_id = rele_it.next();
            log.fine("curr_prelay_id=" + curr_prelay_id);
            // Recupera il rele 
            ElettroRelay curr_rele_obj = all_rele_map.get(curr_prelay_id);
            // ------------------------------------------------------
            // Filtra il rele
            // ------------------------------------------------------
            // Ignora il rele se disattivo (70)
            if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ALWAYSOFF) {
                continue;
            } else if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ALWAYSON) { // Accendi se il rele'e' interruttore (50)
                al_end.add(curr_rele_obj);
                continue;
            }
            // Verifica i giorni di validita del rele
            if (curr_rele_obj.prelay_avail_dow < 127) { // Se i giorni non sono tutti vero
                // 127 means all seven bits are set; lower values restrict the days. DAY_OF_WEEK
                // runs from Sunday=1 to Saturday=7, and (d + 5) % 7 maps Monday to 0 and Sunday to
                // 6. Example: prelay_avail_dow 31 (Monday to Friday) on a Saturday gives now_dow 5
                // and bit 32, and since 31 & 32 = 0, the relay is skipped.
                int now_dow = calTodayZero.get(Calendar.DAY_OF_WEEK);
                // Converti la now_dow: lunedi=0 ... domenica=6
                now_dow = (now_dow + 5) % 7;
                // Ora metti a 1 in posizione data la variabile bitmask
                int bit_dow = 0x01 << now_dow;
                // Poi and
                if ((curr_rele_obj.prelay_avail_dow & bit_dow) > 0) {
                    // ok
                } else {
                    log.fine("rele.prelay_avail_dow=" + curr_rele_obj.prelay_avail_dow + " bit_dow=" + bit_dow + " (now_dow=" + now_dow + ")");
                    continue;
                }
            }
            // Verifica le fasce orarie di funzionamento
            Calendar avail_from_calendar = null;
            Calendar avail_to_calendar = null;
            // er_availfrom and er_availto are seconds after midnight. Equal values mean there is
            // no daily window, and both calendars stay null.
            if (curr_rele_obj.er_availfrom != curr_rele_obj.er_availto) {
                avail_from_calendar = (Calendar) calTodayZero.clone();
                avail_to_calendar = (Calendar) calTodayZero.clone();
                avail_from_calendar.add(Calendar.SECOND, curr_rele_obj.er_availfrom);
                avail_to_calendar.add(Calendar.SECOND, curr_rele_obj.er_availto);
                // A start later than the end means the window crosses midnight: 79200 and 21600
                // give yesterday 22:00 to today 06:00 before 06:00, else today 22:00 to tomorrow 06:00.
                if (curr_rele_obj.er_availfrom > curr_rele_obj.er_availto) {
                    if (calNow.compareTo(avail_to_calendar) < 0) {
                        avail_from_calendar.add(Calendar.DAY_OF_YEAR, -1);
                    } else {
                        avail_to_calendar.add(Calendar.DAY_OF_YEAR, +1);
                    }
                }
                log.fine("rele=" + curr_rele_obj.prelay_desc + " available from=" + sdf.format(avail_from_calendar.getTime()) + " to=" + sdf.format(avail_to_calendar.getTime()));
            }
            // ------------------------------------------------------
            // Il rele a fascia oraria (40) LAVORA SECONDO I TEMPI AVAIL_FROM
            if (curr_rele_obj.prelay_stus == ElettroRelay.ELETTROSTATE_ONDISP) {
                // In sostanza il rele funziona solo in determinate fasce orarie, per il resto e' sempre spento
                calcola_next_wakeup(avail_from_calendar);
                // The window edges narrow calNextLoop, so a pass runs when this relay must change
                // state.
                calcola_next_wakeup(avail_to_calendar);
                //
                // Se ora è compresa nel periodo ON
                if (avail_from_calendar == null || calNow.compareTo(avail_from_calendar) < 0 || calNow.compareTo(avail_to_calendar) >= 0) {
                    // A status-40 relay without a window is never switched on. With a window, it
                    // is on from the start (inclusive) to the end (exclusive).
                    continue;
                }
                //
                al_end.add(curr_rele_obj);
                continue;
            }
            // ------------------------------------------------------
            // Controlla se il rele' è nei tof
            boolean curr_rele_ok = false;
            // Only windows of this relay count. Each window's edges narrow calNextLoop before the
            // covering test, and the scan stops at the first window that covers now, with on
            // inclusive and off exclusive.
            Iterator<TimeOnOff> tof_it = al_tof.iterator();
            while (tof_it.hasNext()) {
                TimeOnOff curr_tof = tof_it.next();
                if (curr_tof.rele.prelay_id != curr_prelay_id) { // Scarta e non accendere eventuali tof di altri rele
                    continue;
                }
                log.fine("tof.tof_on=" + sdf.format(curr_tof.tof_on.getTime()));
                calcola_next_wakeup(curr_tof.tof_on);
                calcola_next_wakeup(curr_tof.tof_off);
                //
                // Se ora è compresa nel periodo ON
                if (calNow.compareTo(curr_tof.tof_on) < 0 || calNow.compareTo(curr_tof.tof_off) >= 0) {
                    continue;
                }
                // AVAIL FILTER: il tof vale solo se ora è anche nella fascia di disponibilita del rele
                if (avail_from_calendar != null) {
                    log.fine("avail_from_calendar=" + sdf.format(avail_from_calendar.getTime()));
                    calcola_next_wakeup(avail_from_calendar);
                    calcola_next_wakeup(avail_to_calendar);
                    // Se ora è compresa nel periodo ON
                    if (calNow.compareTo(avail_from_calendar) < 0 || calNow.compareTo(avail_to_calendar) >= 0) {
                        // A covering booking window still leaves the relay off outside its daily
                        // availability window, and the scan moves on to the relay's next window.
                        continue;
                    }
                    log.fine("prelay_id=" + curr_tof.rele.prelay_id + " available from=" + sdf.format(avail_from_calendar.getTime()) + " to=" + sdf.format(avail_to_calendar.getTime()));
                }
                //
                curr_rele_ok = true; // Punto di combinazione RELE/PRENOTAZIONE
                // Combina idprenota-prelay_id, vale la prima trovata
                if (curr_tof.tof_prenota_id != -1) {
                    // -1 marks a window without that id. Only the first covering window's ids are
                    // kept for the relay, so a relay held by two bookings reports the earlier one
                    // in list order.
                    if (hm_prelay_prenotaid.containsKey(curr_tof.rele.prelay_id) == false) {
                        hm_prelay_prenotaid.put(curr_tof.rele.prelay_id, curr_tof.tof_prenota_id);
                    }
                }
                // Combina prelay_id-invariante
                if (curr_tof.tof_invariante_id != -1) {
                    if (hm_prelay_invariante.containsKey(curr_tof.rele.prelay_id) == false) {
                        hm_prelay_invariante.put(curr_tof.rele.prelay_id, curr_tof.tof_invariante_id);
                    }
                }
                break;
            }
            if (curr_rele_ok == true) {
                al_end.add(curr_rele_obj);
            }
        }
        // ------------------------------------------------------
        // Ritorna la lista dei rele' che saranno eventualmente ON
        return al_end;
    }

    /**
     * Anticipa calNextLoop a calWake se questo cade tra ora ed il prossimo risveglio
     * @param calWake
     */
    private void calcola_next_wakeup(Calendar calWake) {
        // A moment equal to now is accepted, while null and past moments are ignored. Example: now
        // 10:00, calNextLoop 11:00 and calWake 10:30 set 10:30; a calWake of 10:45 afterwards is
        // ignored because it lies beyond that.
        if (calWake == null || calWake.compareTo(calNow) < 0) { // Se le data da scartare non esistono o sono prima di ora
            return;
        }
        if (calWake.compareTo(calNextLoop) > 0) { // Se il successivo risveglio cade oltre il prossimo giro
            return;
        }
        //
        calNextLoop = (Calendar) calWake.clone();
    }

    /**
     * Anticipa calNextLoop all'epoch indicato se questo cade tra ora ed il prossimo risveglio
     * @param wakeup_epoch
     */
    private void calcola_next_wakeup_epoch(long wakeup_epoch) {
        // Converti in mills
        wakeup_epoch *= 1000;
        //
        if (wakeup_epoch == 0) {
        } else if (wakeup_epoch < calNow.getTimeInMillis()) {
        } else if (wakeup_epoch > calNextLoop.getTimeInMillis()) {
        } else { // Coerente
            // The seconds are multiplied by 1000 above to get millis; 0 is ignored, and so are
            // past moments and ones beyond calNextLoop. Here calNextLoop is changed in place
            // instead of being replaced by a clone.
            calNextLoop.setTimeInMillis(wakeup_epoch);
            return;
        }
    }

    //
    // -------< Parte ESECUTIVA del processo sempre in esecuzione, per accendere o spegnere i rele secondo il TOF>-------------
    //
    private HashMap<Integer, String> accendi_spegni_i_rele_interuttore(HashMap<Integer, ElettroRelay> all_rele_map, ArrayList<ElettroRelay> al_alwayson, Calendar calRetry, HashMap<Integer, Integer> hm_prelay_invariante) throws Exception {
        // Output variable
        HashMap<Integer, String> out_rele_acceso_map = new HashMap<Integer, String>();
        //
        boolean out_start_overload = false;
        // Staggered activation: relays with er_ondelay > 0 that are currently off are switched on
        // at most one per cfg.loop.overload.secs (default 3). While the prev_calOnOverload
        // deadline of an earlier pass lies in the future, no such relay starts, and the pass asks
        // to wake at that deadline. Otherwise the first one starts, and the deadline becomes now
        // plus the interval. If each pass runs at calNextLoop, three such relays come on at about
        // 0, 3 and 6 seconds.
        Calendar calOnOverload = null;
        if (prev_calOnOverload != null && prev_calOnOverload.compareTo(calNow) > 0) {
            out_start_overload = true;
            calOnOverload = (Calendar) prev_calOnOverload.clone();
        } else {
            out_start_overload = false;
            calOnOverload = (Calendar) calNow.clone();
            calOnOverload.add(Calendar.SECOND, Cfg.singleton().intWebcfg("cfg.loop.overload.secs", 3));
        }
        int out_cur_bitmap = 0;
        int out_new_bitmap = 0;
        //
        HashMap<String, Integer> out_cur_bitmap_map = new HashMap<String, Integer>();
        // Both maps are keyed by controller address and hold the bitmap read from the controller
        // and the one being built. Only controllers whose read succeeded get entries, and only
        // they are written later.
        HashMap<String, Integer> out_new_bitmap_map = new HashMap<String, Integer>();
        //
        Iterator<String> plc_aggc_it = ControllersCache.instance().allValid_pe_plc_ipaddr().iterator();
        // Every selected relay on a valid controller is first marked "Off", so the result also
        // lists selected relays that end up not switched on.
        while (plc_aggc_it.hasNext()) {
            String curr_ip_str = plc_aggc_it.next();
            Iterator<ElettroRelay> rele_al_it = al_alwayson.iterator();
            while (rele_al_it.hasNext()) {
                ElettroRelay curr_rele_obj = rele_al_it.next();
                if (curr_ip_str.equals(curr_rele_obj.pe_plc_ipaddr) == false) { // Non appartiene a questo IP
                    continue;
                }
                out_rele_acceso_map.put(curr_rele_obj.prelay_id, "Off");
            }
            try {
                // Leggi lo stato attuale delle uscite, la nuova bitmap parte da zero
                out_cur_bitmap = ControllersCache.instance().getDoBitmap(curr_ip_str);
                // The new bitmap starts from zero, so any output of this controller that is not
                // set below is switched off; the selected relays alone decide the outputs.
                out_new_bitmap = 0; // Resetta
                //
                out_cur_bitmap_map.put(curr_ip_str, out_cur_bitmap);
                out_new_bitmap_map.put(curr_ip_str, out_new_bitmap);
            } catch (Exception ex) {
                // A failed read leaves this controller out of both maps, so its outputs are
                // neither computed nor written in this pass.
                calcola_next_wakeup(calRetry); // Riprova al prossimo tentativo
                log.log(Level.WARNING, String.format("Impossibile contattare il controller %s", curr_ip_str), ex);
            }
        }

        // STAGE01: Accendi e spegni i rele' card senza condizioni
        boolean curr_condiz_rele_is_wok = false;
        // Relays without conditions are settled first across all controllers, so that conditional
        // relays in STAGE02 can test their states even on other controllers.
        Iterator<String> out_cur_bitmap_map_it = out_cur_bitmap_map.keySet().iterator();
        while (out_cur_bitmap_map_it.hasNext()) {
            String curr_ip_str = out_cur_bitmap_map_it.next();
            out_cur_bitmap = out_cur_bitmap_map.get(curr_ip_str);
            out_new_bitmap = out_new_bitmap_map.get(curr_ip_str);
            Iterator<ElettroRelay> rele_al_it = al_alwayson.iterator(); // Ciclo su tutti i rele configurati
            while (rele_al_it.hasNext()) {
                ElettroRelay curr_rele_obj = rele_al_it.next();
                if (curr_ip_str.equals(curr_rele_obj.pe_plc_ipaddr) == false) { // Non appartiene a questo IP
                    continue;
                } else if (curr_rele_obj.get_er_condiz_json_map().isEmpty() == false) { // In questo caso salta anche i rele condizionali, quindi da salvare per un ciclo successivo
                    curr_condiz_rele_is_wok = true;
                    continue;
                }
                // Crea bitmask 
                int relay_port_bytemask = 1 << curr_rele_obj.prelay_relay_port;
                // Controlla delay min se previsto
                if (curr_rele_obj.er_ondelay > 0 && (out_cur_bitmap & relay_port_bytemask) == 0) { // può esistere un R/C dopo l'attivazione ed il rele era disattivo
                    // An er_ondelay of 2 additionally waits for the cooling period after this
                    // output's last switch-off, and any er_ondelay above 0 takes part in staggered
                    // activation. Outputs already on skip both checks and stay on.
                    if (curr_rele_obj.er_ondelay == 2 && attendi_raffredamento_lampade_millis(curr_ip_str, relay_port_bytemask)) { // Vedi ultimo spegnimento
                        continue; // Se da aspettare non accendere prima di tot
                    }
                    if (out_start_overload == false) { // Se non e'in corso una attivazione progressiva
                        // Starting this relay opens a staggered period: later delayed relays in
                        // this pass, in either stage, wait for calOnOverload.
                        out_new_bitmap |= relay_port_bytemask;
                        out_start_overload = true;
                        prev_calOnOverload = (Calendar) calOnOverload.clone();
                    } else { // In questo caso bisogna attendere
                        log.info("Attivazione progressiva, evita il sovraccarico di rete (post blackout)");
                        calcola_next_wakeup(calOnOverload);
                    }
                } else {
                    // Relays without delay, or already on, are set at once; for example, port 3
                    // sets mask 8.
                    out_new_bitmap |= relay_port_bytemask;
                }
                if ((out_new_bitmap & relay_port_bytemask) > 0) {
                    out_rele_acceso_map.put(curr_rele_obj.prelay_id, "On");
                }
            }
            // Written back because out_cur_bitmap and out_new_bitmap are locals reused for every
            // controller in the loop.
            out_cur_bitmap_map.put(curr_ip_str, out_cur_bitmap);
            out_new_bitmap_map.put(curr_ip_str, out_new_bitmap);
        }

        // STAGE02: Accendi e spegni i rele' condizionali 
        if (curr_condiz_rele_is_wok == true) {
            // Runs only when STAGE01 met at least one conditional relay, starting from the bitmaps
            // STAGE01 left per controller.
            out_cur_bitmap_map_it = out_cur_bitmap_map.keySet().iterator();
            while (out_cur_bitmap_map_it.hasNext()) {
                String curr_ip_str = out_cur_bitmap_map_it.next();
                out_cur_bitmap = out_cur_bitmap_map.get(curr_ip_str);
                out_new_bitmap = out_new_bitmap_map.get(curr_ip_str);
                Iterator<ElettroRelay> rele_al_it = al_alwayson.iterator(); // Ciclo su tutti i rele configurati
                while (rele_al_it.hasNext()) {
                    ElettroRelay curr_rele_obj = rele_al_it.next();
                    if (curr_ip_str.equals(curr_rele_obj.pe_plc_ipaddr) == false) { // Non appartiene a questo IP
                        continue;
                    } else if (curr_rele_obj.get_er_condiz_json_map().isEmpty()) { // In questo caso salta i rele non condizionali
                        continue;
                    }
                    // Controlla se i rele da cui dipende sono On
                    Map<Integer, Integer> curr_condiz_map = curr_rele_obj.get_er_condiz_json_map();
                    // Each entry maps a relay id to the required state, 1 for on and 0 for off,
                    // checked against out_rele_acceso_map as built so far; a relay missing there
                    // counts as off. Example: {12: 1, 15: 0} allows the relay on only when relay
                    // 12 is "On" and relay 15 is "Off" or absent. Conditional relays switched on
                    // earlier in this stage count too, so list order matters.
                    int curr_must_be_all_ok = 1;
                    for (Integer curr_condiz_prelay_id : curr_condiz_map.keySet()) {
                        int curr_condiz_onoff = curr_condiz_map.get(curr_condiz_prelay_id);
                        String curr_condiz_out_rele_acceso_map = out_rele_acceso_map.get(curr_condiz_prelay_id);
                        // Se il rele da cui dipende è spento
                        if (curr_condiz_out_rele_acceso_map == null || curr_condiz_out_rele_acceso_map.equals("Off")) {
                            if (curr_condiz_onoff == 1) { // Voleva il rele acceso
                                curr_must_be_all_ok = 0;
                            }
                        } else { // E' acceso
                            if (curr_condiz_onoff == 0) { // Voleva che fosse spento
                                curr_must_be_all_ok = 0;
                            }
                        }
                    }
                    if (curr_must_be_all_ok == 0) {
                        continue;
                    }
                    // Crea bitmask 
                    int relay_port_bytemask = 1 << curr_rele_obj.prelay_relay_port;
                    // Controlla delay min se previsto
                    if (curr_rele_obj.er_ondelay > 0 && (out_cur_bitmap & relay_port_bytemask) == 0) { // può esistere un R/C dopo l'attivazione ed il rele era disattivo
                        // Uses the same cooling and staggered checks as STAGE01, sharing the same
                        // out_start_overload flag, so at most one delayed relay starts across both
                        // stages.
                        if (curr_rele_obj.er_ondelay == 2 && attendi_raffredamento_lampade_millis(curr_ip_str, relay_port_bytemask)) { // Vedi ultimo spegnimento
                            continue; // Se da aspettare non accendere prima di tot
                        }
                        if (out_start_overload == false) { // Se non e'in corso una attivazione progressiva
                            out_new_bitmap |= relay_port_bytemask;
                            out_start_overload = true;
                            prev_calOnOverload = (Calendar) calOnOverload.clone();
                        } else { // In questo caso bisogna attendere
                            log.info("Attivazione progressiva, evita il sovraccarico di rete (post blackout)");
                            calcola_next_wakeup(calOnOverload);
                        }
                    } else {
                        out_new_bitmap |= relay_port_bytemask;
                    }
                    if ((out_new_bitmap & relay_port_bytemask) > 0) {
                        out_rele_acceso_map.put(curr_rele_obj.prelay_id, "On");
                    }
                }
                out_cur_bitmap_map.put(curr_ip_str, out_cur_bitmap);
                out_new_bitmap_map.put(curr_ip_str, out_new_bitmap);
            }
        }

        // Esecuzione finale
        out_cur_bitmap_map_it = out_cur_bitmap_map.keySet().iterator();
        // Only controllers whose bitmap changed are written, and switch-offs are recorded only
        // after a successful write. A failed write triggers the retry wake-up and is worked out
        // again in the next pass.
        while (out_cur_bitmap_map_it.hasNext()) {
            String curr_ip_str = out_cur_bitmap_map_it.next();
            try {
                out_cur_bitmap = out_cur_bitmap_map.get(curr_ip_str);
                out_new_bitmap = out_new_bitmap_map.get(curr_ip_str);
                // Finalizza li cambiamento sulla board solo se ci sono modifiche rispetto alla situazione attuale
                if (out_cur_bitmap != out_new_bitmap) {
                    //
                    log.info("" + curr_ip_str + " => out_cur_bitmap=" + out_cur_bitmap + " -> out_new_bitmap=" + out_new_bitmap);
                    //
                    ControllersCache.instance().setDoBitmap(curr_ip_str, out_new_bitmap, hm_prelay_invariante);
                    ricorda_ultimo_spegnimento(curr_ip_str, out_cur_bitmap, out_new_bitmap);
                }
            } catch (Exception ex) {
                // In caso di fallimento, rielabora al prossimo tentativo
                calcola_next_wakeup(calRetry);
                log.log(Level.WARNING, String.format("Impossibile contattare il controller %s", curr_ip_str), ex);
            }
        }
        return out_rele_acceso_map;
    }
    /**
     * Deadline of the current staggered activation, kept between passes; it is null until the
     * first delayed relay is switched on.
     */
    Calendar prev_calOnOverload = null;

    private void ricorda_ultimo_spegnimento(String curr_ip_str, int out_cur_bitmap, int out_new_bitmap) {
        log.info("ricorda_ultimo_spegnimento " + curr_ip_str + "+" + out_cur_bitmap + "+" + out_new_bitmap);
        for (int bit_cnt = 0; bit_cnt < 8; bit_cnt++) {
            int bitmask = 1 << bit_cnt;
            // Nella bitmask attuale c'era uno, nella bitmask nuova c'e' zero: e' uno spegnimento
            // La chiave combina controller e bit, il valore e' il millis dello spegnimento
            String plc_bit_key = (curr_ip_str + "#" + bitmask);
            if ((out_cur_bitmap & bitmask) > 0 && (out_new_bitmap & bitmask) == 0) {
                log.fine("plc_bit_key=" + plc_bit_key);
                spegnimento_map.put(plc_bit_key, calNow.getTimeInMillis());
            }
        }
    }
    /**
     * Kept between passes, and entries are only added or overwritten, never removed; read by
     * attendi_raffredamento_lampade_millis with the same key format.
     */
    private Map<String, Long> spegnimento_map = new HashMap<String, Long>(); // Mappa spegnimenti <chiave controller,valore millis dello spegnimento>

    /**
     * Returns true while an output switched off less than cfg.loop.frozen.secs ago (default 540)
     * must stay off, and schedules a wake-up for the end of that wait. Example: switched off at
     * 10:00:00, now 10:05:00 and 540 seconds give a threshold of 10:09:00 and 240 seconds left, so
     * it returns true and asks for a pass at 10:09:00. With one second or less left, or no record,
     * it returns false.
     */
    private boolean attendi_raffredamento_lampade_millis(String curr_ip_str, int bitmask) {
        String plc_bit_key = "" + curr_ip_str + "#" + bitmask;
        log.info("attendi_raffredamento_lampade_millis " + plc_bit_key);
        if (spegnimento_map.containsKey(plc_bit_key)) {
            int min_secs_raffr_lamp = Cfg.singleton().intWebcfg("cfg.loop.frozen.secs", 60 * 9);
            long ultimo_millis = (spegnimento_map.get(plc_bit_key));
            log.fine("plc_bit_key=" + plc_bit_key + " ultimo_millis=" + ultimo_millis);
            // The cast to long before multiplying keeps large settings from overflowing int.
            long thr_off_lamp_millis = ultimo_millis + (1000 * (long) min_secs_raffr_lamp);
            long curr_millis = calNow.getTimeInMillis();
            long delta_millis = thr_off_lamp_millis - curr_millis;
            if (delta_millis > 1000) {
                log.info("Attivazione ritardata, attende il raffredamento delle luci, " + (delta_millis / 1000) + " secondi");
                //
                Calendar cal_wake = (Calendar) calNow.clone();
                cal_wake.add(Calendar.SECOND, (int) (delta_millis / 1000));
                calcola_next_wakeup(cal_wake);
                //
                return true;
            }
        }
        return false;
    }

    /**
     * For each valid controller, reads the digital input bitmap once and stores it under the id of
     * the first relay of that controller with er_plc_input_01 == 1, as
     * "esrv_stus.rele_id-<id>.plc_input". Other such relays of the same controller get no key.
     * A read failure is logged and gives no key, and the loop still stops at that relay.
     */
    private void leggi_ingressi_plc(HashMap<String, String> out_kv_map) throws Exception {
        // Input variable
        int curr_bitmap = 0;
        //
        Iterator<String> plc_aggc_it = ControllersCache.instance().allValid_pe_plc_ipaddr().iterator();
        while (plc_aggc_it.hasNext()) {
            String curr_ip_str = plc_aggc_it.next();
            // Walks the whole relay map, not only the selected relays, so inputs are read even
            // when no output of the controller is on.
            Iterator<Integer> rele_it = all_rele_map.keySet().iterator();
            while (rele_it.hasNext()) {
                Integer curr_rele_id_int = rele_it.next();
                ElettroRelay curr_rele_obj = all_rele_map.get(curr_rele_id_int);
                if (curr_ip_str.equals(curr_rele_obj.pe_plc_ipaddr) == false) { // Non appartiene a questo IP
                    continue;
                } else if (curr_rele_obj.er_plc_input_01 == 1) {
                } else {
                    // Per questo rele non è necessario chiedere gli input
                    continue;
                }
                log.info("leggi_ingressi_plc prelay_id=" + curr_rele_id_int);
                try {
                    curr_bitmap = ControllersCache.instance().getDiBitmap(curr_ip_str);
                    out_kv_map.put("esrv_stus.rele_id-" + curr_rele_id_int + ".plc_input", "" + curr_bitmap);
                } catch (Exception ex) {
                    log.log(Level.WARNING, String.format("Impossibile leggere il controller %s", curr_ip_str), ex);
                }
                // Aggiorna un alla volta
                break;
            }
        }
    }
}
