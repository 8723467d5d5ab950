/*
 * Flattens every key of a JSON object into a String-to-String map by concatenating each value onto
 * "".
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class ElettroCfg {
	private static Logger log = Logger.getLogger(ElettroCfg.class.getName());

	public static HashMap<String, String> loadElettroCfg_by_json(JSONObject aObj) throws Exception {
		HashMap<String, String> rmap = new HashMap<String, String>();
		for (Iterator<String> iterator = aObj.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			Object val = aObj.opt(key);
			// opt returns null only for an absent key; a JSON null is JSONObject.NULL and is
			// stored as text.
			if (val == null) {
				continue;
			}
			rmap.put(key, "" + val);
		}
		return rmap;
	}

}
