/*
 * Plain data holder pairing a relay with an on time, an off time and two ids, each id starting at
 * -1.
 */
package mm.elettroserver.biz;

import java.util.Calendar;

import mm.elettroserver.dao.ElettroRelay;

public final class TimeOnOff {
	
	public ElettroRelay rele = null;
	
	public Calendar tof_on = null;
	public Calendar tof_off = null;
	
	public int tof_prenota_id = -1;
	public int tof_invariante_id = -1;
    
}
