/*
 * Holds one ElettroMan record, an id with a foreign key and an epoch range, read from JSON.
 * loadElettroMan_by_json builds a map keyed by pem_man_id, where a repeated id replaces the
 * earlier entry.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElettroMan {
	private static Logger log = Logger.getLogger(ElettroMan.class.getName());

	public int pem_man_id;
	public int pem_ider_fk;
	public int pem_epoch_from;
	public int pem_epoch_to;

	public ElettroMan(JSONObject aObj) throws Exception {
		pem_man_id = aObj.getInt("pem_man_id");
		log.fine("load ElettroMan pem_man_id=" + pem_man_id);
		pem_ider_fk = aObj.getInt("pem_ider_fk");
		pem_epoch_from = aObj.getInt("pem_epoch_from");
		// Only pem_epoch_to is optional and becomes 0 when absent; the other three keys throw if
		// missing.
		pem_epoch_to = aObj.optInt("pem_epoch_to");
	}

	public static HashMap<Integer, ElettroMan> loadElettroMan_by_json(JSONArray jsonArr) throws Exception {
		HashMap<Integer, ElettroMan> rmap = new HashMap<Integer, ElettroMan>();
		for (int i1 = 0; i1 < jsonArr.length(); ++i1) {
			JSONObject pjo = jsonArr.getJSONObject(i1);
			ElettroMan pobj = new ElettroMan(pjo);
			rmap.put(pobj.pem_man_id, pobj);
		}
		return rmap;
	}

}
