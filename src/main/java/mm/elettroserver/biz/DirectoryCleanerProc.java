/*
 * Deletes video files ending in .mp4, in any letter case, that sit directly in one directory and
 * were last modified before the retention period; subdirectories are not searched. A missing
 * directory or a very short path makes it return without deleting anything.
 */
package mm.elettroserver.biz;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DirectoryCleanerProc {
	
    private static Logger log = Logger.getLogger(DirectoryCleanerProc.class.getName());

    public static void run_cleaner(String cleanup_dir, int retention_days) throws Exception {
		
		File cleandi = new File(cleanup_dir);
		if (!cleandi.isDirectory()) {
			log.severe("run_cleaner bad cleanup_dir=" + cleanup_dir);
			return;
		}
		
		// Absolute paths shorter than 10 characters are refused, so a drive root or a similarly
		// short path is never cleaned.
		if (cleandi.getAbsolutePath().length() < 10) { // 10 for c:\*
			log.severe("run_cleaner bad len cleanup_dir=" + cleanup_dir);
			return;
		}
		
		// compute min date
				
		// millisec * 60sec * 60min * 24h * retention_days
		long min_epoch = System.currentTimeMillis() - ((long) retention_days * 24 * 60 * 60 * 1000);
		
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		
		log.info("run_cleaner min_epoch=" + sdf.format(new Date(min_epoch)));
		
		File[] file_arr = cleandi.listFiles();
		
		Pattern pattern = Pattern.compile("^(?i).*[.](mp4)$");
		
		for (File file_one : file_arr) {
			
			log.fine("file_one " + file_one.getName());
			
			Matcher matcher = pattern.matcher(file_one.getName());
			
			if (!matcher.matches()) {
				// NON E' VIDEO
				continue;
			}
			
			if (file_one.lastModified() < min_epoch) {
				log.info("deleting file_one " + file_one.getName());
				if (!file_one.delete()) {
					log.warning("cannot delete file_one " + file_one.getName());
				}
			}
		}
		
	}

}
