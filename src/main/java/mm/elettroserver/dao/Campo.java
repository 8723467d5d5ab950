/*
 * Holds one Campo record read from JSON: a numeric id, a name and several comma-separated value
 * strings. loadCampi_by_json turns an array of such objects into a map keyed by pcampo_id.
 * split_vlist converts any of the CSV strings into an int array when a caller needs the numbers.
 */
package mm.elettroserver.dao;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Campo {
	private static Logger log = Logger.getLogger(Campo.class.getName());

	public static final int GENERICSTATE_ON = 10;
	public static final int GENERICSTATE_OFF = 80;
	public static final int GENERICSTATE_DELETED = 90;

	public int     pcampo_id;
	public String  pcampo_name;
	public String  pc_on_pren_csv;
	public String  pc_on_luce_csv;
	public String  pc_on_risc_csv;
	public String  pc_on_opz3_csv;
	public String  pc_on_opz4_csv;
	public String  pc_on_opz5_csv;
	public String  pc_on_opzrec_csv;

	/**
	 * Splits on every single non-digit character, so "3,7,12" gives [3, 7, 12]; null or "" gives
	 * an empty array, and a doubled or trailing-space separator ("3, 7") leaves an empty part that
	 * makes parseInt throw NumberFormatException.
	 */
	public int[] split_vlist (String csvlst) {
		if (csvlst == null ||csvlst.equals("")) {
			return new int[0];
		}
		String[] parts = csvlst.split("\\D");

		int[] nums = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
		    nums[i] = Integer.parseInt(parts[i]);
		}
		return nums;
	}

	public Campo(JSONObject aObj) throws Exception {
		// pcampo_id and pcampo_name are required and throw if absent; the optString fields become
		// "" when the key is missing.
		pcampo_id = aObj.getInt("pcampo_id");
		log.fine("load Campo pcampo_id=" + pcampo_id);
		pcampo_name = aObj.getString("pcampo_name");
		pc_on_pren_csv = aObj.optString("pc_on_pren_csv");
		pc_on_luce_csv = aObj.optString("pc_on_luce_csv");
		pc_on_risc_csv = aObj.optString("pc_on_risc_csv");
		pc_on_opz3_csv = aObj.optString("pc_on_opz3_csv");
		pc_on_opz4_csv = aObj.optString("pc_on_opz4_csv");
		pc_on_opz5_csv = aObj.optString("pc_on_opz5_csv");
		pc_on_opzrec_csv = aObj.optString("pc_on_opzrec_csv");
	}

	public static HashMap<Integer, Campo> loadCampi_by_json(JSONArray jsonArr) throws Exception {
		HashMap<Integer, Campo> rmap = new HashMap<Integer, Campo>();
		for (int i1 = 0; i1 < jsonArr.length(); ++i1) {
			JSONObject pjo = jsonArr.getJSONObject(i1);
			Campo pobj = new Campo(pjo);
			// A repeated pcampo_id replaces the earlier entry, so the last one in the array wins.
			rmap.put(pobj.pcampo_id, pobj);
		}
		return rmap;
	}

}
